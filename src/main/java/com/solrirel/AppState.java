package com.solrirel;

import java.util.ArrayList;

/**
 * Values shared by the app's screens: device facts, the user's ids and phone, the signed-in
 * profile, the last listing and the server addresses.
 */
public class AppState {
    /** The backend's host; every server address below starts from it. */
    public static String appHost = "http://127.0.0.1:8080";
    /**
     * These copy appHost when the class is loaded, so a later change to appHost does not reach
     * them.
     */
    public static String serverUrl = appHost;
    public static String baseUrl = appHost;
    public static String searchServerUrl = appHost;
    public static String balanceServerUrl = appHost;

    /**
     * An empty string means the value is not known yet. None of these starts as null.
     */
    public static String myPhone = "";
    public static String uniqueUserId = "";
    public static String deviceUid = "";
    public static String deviceImei = "";
    public static String deviceImsi = "";
    public static String appVersion = "";
    public static String machineName = "";
    public static String simCountry = "";
    public static String countryCode = "";
    public static String androidId = "";
    public static String line1Number = "";
    public static String wifiInfo = "";
    public static String balance = "";

    public static String screenWidth = "";
    public static String screenHeight = "";
    public static String colorDepth = "";
    public static String coordinates = "";
    public static String connectionType = "";

    /**
     * Replace these objects rather than sharing them, because every screen sees the same static
     * instances.
     */
    public static Contact currentUser = new Contact();
    public static ArrayList<Contact> contacts = new ArrayList<Contact>();
}
