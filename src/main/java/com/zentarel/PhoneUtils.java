/*
 * Static helpers shared by the checking task and the UI: network reachability, SIM and device
 * details, a carrier-type lookup against the Twilio Lookups service, typed SharedPreferences
 * getters and setters, and a timestamped text log kept in preferences. The class is abstract and
 * has no abstract members, so it only holds static methods. Each preference helper opens the named
 * file in private mode, and each setter uses commit, which writes synchronously, so a caller
 * blocks until the write is done. lookupCarrierType writes each response or error to the shared
 * log through appendLog, with the newest entry first, and getLog returns that text.
 */
package com.zentarel;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mytwilio.TwilioClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class PhoneUtils {

    /**
     * Returns true when the active network is available and connected. Otherwise it falls back to
     * an HTTP probe that can block for up to its connect timeout, so it must be called off the
     * main thread, where Android rejects network I/O.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        boolean connected = false;
        ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null && cm.getActiveNetworkInfo()!=null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected())
        {
            connected = true;
        }

        // Fall back to a real request when the connectivity manager reports no network
        if (!connected) {
            // The probe decides the result only when the connectivity manager reports no usable
            // network.
            if (canReachGoogle()) {
                return true;
            }
            else
            {
                return false;
            }
        }

        return connected;
    }

    /**
     * Sends a plain HTTP request with a 10-second connect timeout and returns true only for status
     * 200. Redirects, other statuses and any exception all return false.
     */
    public static boolean canReachGoogle() {
        HttpURLConnection urlConn = null;
        try {
            final URL url = new URL("http://www.google.com");
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestProperty("User-Agent", "Test");
            urlConn.setRequestProperty("Connection", "close");
            urlConn.setConnectTimeout(10000);

            urlConn.connect();

            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The connection is disconnected on every path, including the early returns above.
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

        return false;
    }
    /**
     * Tries the SIM country, then the network country, then the locale's country, and returns the
     * first non-blank value in upper case. For example, an empty SIM value and a network value of
     * "us" give "US". Each telephony step is wrapped so that a failure moves on to the next one.
     */
    public static String getSimCountry(Context context) {
        try {
            String simCountry =
                    ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            if (simCountry != null && simCountry.trim().length() > 0) {
                return simCountry.toUpperCase();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            String simCountry =
                    ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
            if (simCountry != null && simCountry.trim().length() > 0) {
                return simCountry.toUpperCase();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return context.getResources().getConfiguration().locale.getCountry().toUpperCase();
    }

    /**
     * Reads ANDROID_ID from the secure settings and falls back to the system table under the same
     * key name. It returns an empty string only if an exception is thrown, so the result can still
     * be null when neither table has a value.
     */
    public static String getAndroidId(Context context) {
        try {

            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.length() == 0) {
                androidId = Settings.System.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            return androidId;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Returns a prompt message instead of an empty string when nothing has been logged yet.
     */
    public static String getLog(Context context)
    {
        return getStringPref(context, CarrierConstants.LOG_NAME, CarrierConstants.LOG_NAME, "Please start a check to have log!");
    }

    /**
     * Fires a GET request and does not wait for it. It runs on the thread-pool executor, so it
     * does not queue behind other AsyncTasks on the default serial executor. The body is read and
     * discarded, and any failure, including an unparsable URL, is only printed.
     */
    public static void sendHttpGet(String url) {
        @SuppressLint("StaticFieldLeak") AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(String... urls) {
                try {
                    OkHttpClient client = new OkHttpClient();
                    String urlString = HttpUrl.get(url)
                            .newBuilder().build().toString();

                    Request request = new Request.Builder()
                            .url(urlString)
                            .build();
                    Response response = client.newCall(request).execute();
                    // Reading the whole body with string() also closes it.
                    response.body().string();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns ERROR when the request fails, returns null or gives unparsable JSON. It returns
     * UNKNOWN when the response has no carrier object, and MOBILE when carrier.type is "mobile" or
     * "VoIP" in any case. Any other type, including a missing one, gives LANDLINE; for example,
     * "landline" or an absent type both give LANDLINE.
     */
    public static String lookupCarrierType(Context context, String accountSid, String authToken, String phoneNumber) {
        String res = CarrierConstants.ERROR;

        try {
            String carrierType = CarrierConstants.MOBILE;
            // The base endpoint can be overridden through the LOOKUP_URL preference.
            String endpoint = getStringPref(context, "LOOKUP_URL", "LOOKUP_URL", "https://lookups.twilio.com");
            TwilioClient client = new TwilioClient(accountSid, authToken, endpoint);

            Map<String, String> queryMap = new HashMap<String, String>();
            queryMap.put("Type", "carrier");

            try {
                // The phone number is appended to the path exactly as given.
                String response = client.request("/v1/PhoneNumbers/" + phoneNumber, "GET", queryMap);

                Log.e("PhoneUtils", "Twilio lookup res: " + response);

                PhoneUtils.appendLog(context, "Twilio Lookup response: " + response);

                // A null response is turned into an exception, so it is logged as an error and
                // ERROR is returned.
                if (response == null) {
                    throw new Exception("Checking " + phoneNumber + " type, return empty! Wrong Twilio AUTH/SID?");
                }
                JSONObject jsonResponse = new JSONObject(response);

                JSONObject carrier = jsonResponse.optJSONObject("carrier");

                if (carrier == null) {
                    Log.e("PhoneUtils", "Twilio lookup exception: " + response);
                    carrierType = CarrierConstants.UNKNOWN;
                } else {
                    String type = carrier.optString("type", "");
                    if (!"mobile".equalsIgnoreCase(type) && !"VoIP".equalsIgnoreCase(type)) {
                        carrierType = CarrierConstants.LANDLINE;
                    } else {
                        carrierType = CarrierConstants.MOBILE;
                    }

                }

                // res changes from ERROR only after the response has been parsed without an
                // exception.
                res = carrierType;
            } catch (Exception e) {
                e.printStackTrace();
                PhoneUtils.appendLog(context, "Twilio Lookup error: " + e.getMessage());

            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return res;
    }

    public static boolean getBooleanPref(Context context, String filename, String key, boolean defValue) {
        // The file name and key are separate arguments even though callers here pass the same
        // string for both.
        SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defValue);
    }

    /**
     * Like the other typed getters here, SharedPreferences throws ClassCastException if the key
     * holds a value of another type.
     */
    public static int getIntPref(Context context, String filename, String key, int defValue) {
        SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return settings.getInt(key, defValue);
    }

    public static long getLongPref(Context context, String filename, String key, long defValue) {
        SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return settings.getLong(key, defValue);
    }

    public static String getStringPref(Context context, String filename, String key, String defValue) {
        SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }

    /**
     * Build.VERSION_CODES.S is API level 31.
     */
    public static boolean isAndroid12OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Returns true only if a running process with the package's name has foreground importance. A
     * null process list counts as not in the foreground.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (appProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }



    public static String[] areaCodes = {"205", "251", "256", "334", "938", "907", "684", "480", "520", "602", "623", "928", "479", "501", "870", "209", "213", "310", "323", "408", "415", "424", "442", "510", "530", "559", "562", "619", "626", "628", "650", "657", "661", "669", "707", "714", "747", "760", "805", "818", "831", "858", "909", "916", "925", "949", "951", "303", "719", "720", "970", "203", "475", "860", "959", "302", "239", "305", "321", "352", "386", "407", "561", "727", "754", "772", "786", "813", "850", "863", "904", "941", "954", "229", "404", "470", "478", "678", "706", "762", "770", "912", "671", "808", "208", "217", "224", "309", "312", "331", "618", "630", "708", "773", "779", "815", "847", "872", "219", "260", "317", "463", "574", "765", "812", "930", "319", "515", "563", "641", "712", "316", "620", "785", "913", "270", "364", "502", "606", "859", "225", "318", "337", "504", "985", "207", "240", "301", "410", "443", "667", "339", "351", "413", "508", "617", "774", "781", "857", "978", "231", "248", "269", "313", "517", "586", "616", "734", "810", "906", "947", "989", "218", "320", "507", "612", "651", "763", "952", "228", "601", "662", "769", "314", "417", "573", "636", "660", "816", "406", "308", "402", "531", "702", "725", "775", "603", "201", "551", "609", "732", "848", "856", "862", "908", "973", "505", "575", "212", "315", "332", "347", "516", "518", "585", "607", "631", "646", "680", "716", "718", "845", "914", "917", "929", "934", "252", "336", "704", "743", "828", "910", "919", "980", "984", "701", "670", "216", "220", "234", "330", "380", "419", "440", "513", "567", "614", "740", "937", "405", "539", "580", "918", "458", "503", "541", "971", "215", "267", "272", "412", "484", "570", "610", "717", "724", "814", "878", "787", "939", "401", "803", "843", "854", "864", "605", "423", "615", "629", "731", "865", "901", "931", "210", "214", "254", "281", "325", "346", "361", "409", "430", "432", "469", "512", "682", "713", "737", "806", "817", "830", "832", "903", "915", "936", "940", "956", "972", "979", "385", "435", "801", "802", "340", "276", "434", "540", "571", "703", "757", "804", "206", "253", "360", "425", "509", "202", "304", "681", "262", "414", "534", "608", "715", "920", "307"};


    /**
     * Matches only numbers written as "+1" followed by one of the listed three-digit codes. For
     * example, "+12051234567" matches 205, but "12051234567" without the plus does not match.
     */
    public static boolean isUsAreaCode(String phone)
    {
        if (phone==null)
        {
            return false;
        }
        for (String c:areaCodes)
        {
            if (phone.startsWith("+1" + c))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Each entry is added at the front, so the stored text runs from newest to oldest.
     */
    public static void appendLog(Context context, String log)
    {
        String str = PhoneUtils.getStringPref(context, CarrierConstants.LOG_NAME, CarrierConstants.LOG_NAME, "");
        // Keep the stored log bounded
        if (str.length()>100000)
        {
            // Once the text exceeds 100000 characters, only its first 50000 are kept. These are
            // the newest entries, and the cut can fall in the middle of an entry.
            str = str.substring(0,50000);
        }

        // A new formatter is made for each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads. It uses the default locale and time zone.
        final String s = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date());
        context.getSharedPreferences(CarrierConstants.LOG_NAME, Context.MODE_PRIVATE).edit().putString(CarrierConstants.LOG_NAME, s + " - " +log + "\n" + str).commit();
    }
    /**
     * commit writes synchronously and returns whether the write succeeded; that result is ignored
     * here and in the setters below.
     */
    public static void putIntPref(Context context, String filename, String key, int val) {
        SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, val).commit();
    }

    public static void putLongPref(Context context, String filename, String key, long val) {
        SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, val).commit();
    }

    public static void putStringPref(Context context, String filename, String key, String val) {
        SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, val).commit();
    }
    public static void putBooleanPref(Context context, String filename, String key, boolean val) {
        SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, val).commit();
    }
}
