package com.solrirel;

/** Fixed addresses of the app. */
public class AppConstants {
    /** The web site that SocialNetwork opens. */
    public static String siteUrl = "http://app.example";
}
