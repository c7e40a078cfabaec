/*
 * String constants shared by the app: the preference names for the credentials and the log, and
 * the labels shown beside each checked number.
 */
package com.zentarel;

public abstract class CarrierConstants {

    // Pref names (file and key) of the Twilio credentials and of the persisted log
    public static final String SID_KEY = "TWILIO_SID";
    public static final String TOKEN_KEY = "TWILIO_TOKEN";
    public static final String LOG_NAME = "CHECK_LOG";

    public static final String MOBILE = "MOBILE";
    public static final String LANDLINE = "LANDLINE";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String ERROR = "ERROR";
}
