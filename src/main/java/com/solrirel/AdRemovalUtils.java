/*
 * Decides whether the app is inside its ad-free window by reading a start timestamp, in epoch
 * milliseconds, from the package-named preferences file.
 */
package com.solrirel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AdRemovalUtils {
	// Ads stay removed for 30 days after the stored start date.
	public static boolean isAdFree(Context context) {
		boolean status = false;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
				 
		if (sharedPreferences.contains("REMOVING_ADS_START_DATE")) {
			String startDate = sharedPreferences.getString(
					"REMOVING_ADS_START_DATE", "0");
			// Long.valueOf throws NumberFormatException if the stored text is not a decimal long,
			// and nothing here catches it.
			long start = Long.valueOf(startDate).longValue();
			java.util.Date date = 
		             new java.util.Date(); 
		    long current = date.getTime();
		    long diff = current - start;
		    // toDays truncates, so 30 days and 23 hours still counts as day 30 and passes. A start
		    // time in the future gives a negative day count, which also passes.
		    long day = TimeUnit.MILLISECONDS.toDays(diff);
		    if (day <= 30) {
				status =  true;
			} 
		}
		
		return status;
	}
}
