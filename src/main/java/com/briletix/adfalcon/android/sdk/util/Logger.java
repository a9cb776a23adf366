/*
 * Static facade that forwards messages to AdLogger at five levels while the enabled flag is true.
 * Every method swallows any exception, so a logging failure never reaches the caller.
 */
package com.briletix.adfalcon.android.sdk.util;

import com.briletix.adfalcon.android.sdk.AdLogger;

/**
 * Logging helper for the SDK.
 */
public class Logger {

  /**
   * Public and mutable, and read on every call. Setting it to false turns every method here into a
   * no-op.
   */
  public static boolean enabled = true;

  public static void verbose(String message) {
    try {
      if (!enabled) return;
      AdLogger.verbose(message);
    } catch (Exception e) {
    }
  }

  public static void debug(String message) {
    try {
      if (!enabled) return;
      AdLogger.debug(message);
    } catch (Exception e) {
    }
  }

  public static void info(String message) {
    try {
      if (!enabled) return;
      AdLogger.info(message);
    } catch (Exception e) {
    }
  }

  public static void warning(String message) {
    try {
      if (!enabled) return;
      AdLogger.warning(message);
    } catch (Exception e) {
    }
  }

  public static void error(String message) {
    try {
      if (!enabled) return;
      AdLogger.error(message);
    } catch (Exception e) {
    }
  }

  /**
   * Sends the message through verbose and prints the stack trace to standard error. A null
   * argument ends in the empty catch.
   */
  public static void logException(Exception ex) {
    try {
      if (!enabled) return;
      verbose(ex.getMessage());
      ex.printStackTrace();
    } catch (Exception e) {
    }
  }
}
