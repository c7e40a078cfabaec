/*
 * Unit tests of PhoneUtils helpers on the Robolectric application context. They cover the log's
 * newest-first order and size cap, US area code matching, and the SIM country lookup that falls
 * back to the network and then the locale.
 */
package com.zentarel;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appendLogPutsTheNewestFirstAndCutsALongLog() {
        PhoneUtils.appendLog(context, "one");
        PhoneUtils.appendLog(context, "two");
        String log = PhoneUtils.getLog(context);
        // Newest entry first: "two" must appear before "one".
        assertTrue(log.indexOf(" - two\n") < log.indexOf(" - one\n"));

        String newest = "n".repeat(50000);
        // The log pref is set to 100001 characters: 50000 "n" followed by 50001 "o".
        PhoneUtils.putStringPref(context, CarrierConstants.LOG_NAME, CarrierConstants.LOG_NAME, newest + "o".repeat(50001));
        PhoneUtils.appendLog(context, "three");
        log = PhoneUtils.getLog(context);
        // After one append, the log must be the new entry followed by exactly the 50000 "n". The
        // whole "o" tail is cut off.
        assertTrue(log.endsWith(" - three\n" + newest));
    }

    @Test
    public void usAreaCodeWantsPlusOneAndAListedCode() {
        assertTrue(PhoneUtils.isUsAreaCode("+12055551234"));
        // A match needs the leading "+1"; the same digits without "+" fail.
        assertFalse(PhoneUtils.isUsAreaCode("12055551234"));
        assertFalse(PhoneUtils.isUsAreaCode("+11115551234"));
        // Null gives false rather than throwing.
        assertFalse(PhoneUtils.isUsAreaCode(null));
    }

    @Test
    public void simCountryFallsBackToNetworkThenLocale() {
        // Sets the locale to GB for the last fallback.
        RuntimeEnvironment.setQualifiers("en-rGB");
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimCountryIso("de");
        telephony.setNetworkCountryIso("fr");
        // SIM country wins, and the code comes back uppercased.
        assertEquals("DE", PhoneUtils.getSimCountry(context));

        // An empty SIM code counts as missing, so the network code is used.
        telephony.setSimCountryIso("");
        assertEquals("FR", PhoneUtils.getSimCountry(context));

        telephony.setNetworkCountryIso("");
        assertEquals("GB", PhoneUtils.getSimCountry(context));
    }
}
