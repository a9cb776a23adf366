/*
 * Keeps a session start time and a per-session sequence number in static fields, mirrored to the
 * private SharedPreferences file ADFSessionUtil. Each public call first runs refreshSession. That
 * loads the stored values once and records the call time. It starts a new session, with the
 * counter at zero, when more than 7.5 minutes have passed since the previous call. Preferences are
 * read and written only while WRITE_EXTERNAL_STORAGE is granted; otherwise state lives in memory
 * and loads return 0.
 */
package com.briletix.adfalcon.android.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Calendar;

public class SessionTracker {

  private static final String PREFS_NAME = "ADFSessionUtil";
  private static final String LAST_CALL_KEY = "KEY_LAST_CALL";
  private static final String SESSION_KEY = "KEY_SESSION";
  private static final String SEQ_NO_KEY = "KEY_SEQ_NO";
  /**
   * 7 min 30 s, which is 450000 ms.
   */
  private static final long SESSION_TIMEOUT_MS = 7 * 60 * 1000 + 30*1000;

  private static long sessionStart = 0;
  private static long lastCallTime = 0;
  private static long seqNo = 0;

  private static synchronized void refreshSession(Context context) {
      try {
        // Zero means nothing has been loaded or started yet. On a first run the stored values are
        // 0, so the gap equals now and always exceeds the timeout, opening a session.
        if (sessionStart == 0) {
          sessionStart = loadLong(context, SESSION_KEY);
          seqNo = loadLong(context, SEQ_NO_KEY);
          lastCallTime = loadLong(context, LAST_CALL_KEY);
        }
        long now = Calendar.getInstance().getTimeInMillis();
        // The gap is measured from the previous call, not from the session start. The new time is
        // stored too, so a restarted process measures from the last call.
        long diff = now - lastCallTime;
        lastCallTime = now;
        saveLong(context, LAST_CALL_KEY, lastCallTime);
        if (diff > SESSION_TIMEOUT_MS) {
          startNewSession(context);
        }
      } catch (Exception e) {
        Logger.logException(e);
      }
  }

  private static void startNewSession(Context context) {
    try {
      lastCallTime = sessionStart = Calendar.getInstance().getTimeInMillis();
      seqNo = 0;
      saveLong(context, SESSION_KEY, sessionStart);
      saveLong(context, SEQ_NO_KEY, seqNo);
      saveLong(context, LAST_CALL_KEY, lastCallTime);
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  public synchronized static long getSessionStart(Context context) {
    try {
    refreshSession(context);
    } catch (Exception e) {
      Logger.logException(e);
    }
    return sessionStart;
  }

  /**
   * Synchronized on the class, so the refresh and the increment run as one step. The first call of
   * a new session returns 1.
   */
  public synchronized static long nextSequenceNumber(Context context) {
    try {
    refreshSession(context);
    seqNo++;
    saveLong(context, SEQ_NO_KEY, seqNo);
    } catch (Exception e) {
      Logger.logException(e);
    }
    return seqNo;
  }

  /**
   * Returns false when the check throws, so storage is then skipped.
   */
  private static boolean hasStoragePermission(Context context) {
    boolean isAllowed = false;
    try {
      isAllowed = context.getPackageManager().checkPermission(
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    } catch (Exception e) {
      Logger.logException(e);
    }
    return isAllowed;
  }

  /**
   * Without the permission the write is skipped and only the static field holds the value.
   */
  private static synchronized void saveLong(Context context, String key, long value) {
    try {
      if (hasStoragePermission(context)) {
      // commit writes synchronously.
      SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putLong(key, value);
      editor.commit();
      }
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  private static synchronized long loadLong(Context context, String key) {
    long val = 0;
    try {
      if (hasStoragePermission(context)) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        val = settings.getLong(key, 0);
      }
    } catch (Exception e) {
      Logger.logException(e);
    }
    return val;
  }

}
