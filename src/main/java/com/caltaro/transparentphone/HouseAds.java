/*
 * Decides whether the cross-promotion dialog may appear, using a clicked flag and a last-shown
 * time from the "shared.houseads" preferences. shouldShowHouseAd returns true only when the flag
 * is unset, more than INTERVAL has passed since the last showing, the promoted package is not
 * installed, and the current date falls in a fixed calendar window. It writes no preferences
 * itself, so the caller must store the shown time for the interval to take effect.
 */
package com.caltaro.transparentphone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Calendar;

public final class HouseAds {
	private static final String SHARED_NAME="shared.houseads";
	private static final String SHARED_CLICKED="shared.clicked";
	private static final String SHARED_LAST_TIME="shared.lasttime";
	/**
	 * 120000 ms, i.e. two minutes between showings.
	 */
	private static final int INTERVAL=1000*60*2;
	private static final String DESC="* Mega Zoom Camera *\n\nTake a photo even with x50 zoom!\nApplication \"Mega Zoom Camera\" will let you take photos with zoom x50 or even more. You will be able to set maximum hardware zoom value while taking photos. Additionally the program was equipped with mega digital zoom, which will let you observe and photograph objects, which are in the far distance.";
	private static final String packageToDisplay="com.caltaro.megazoomcamera";

	private static final long getLastShownTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_NAME, Activity.MODE_PRIVATE);
		// 0 when never shown, so the elapsed time is the full epoch milliseconds and exceeds
		// INTERVAL.
		return prefs.getLong(SHARED_LAST_TIME, 0);
	}
	
	private static final boolean wasClicked(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(SHARED_CLICKED, false);
	}

	public static final boolean shouldShowHouseAd(Context context) {
		String clickedInfo = "IsClicked="+wasClicked(context);
		if (wasClicked(context)) {
			return false;
		}
		String intervalInfo = "intrval="+(System.currentTimeMillis() - getLastShownTime(context))+", "+INTERVAL;
		if ((System.currentTimeMillis() - getLastShownTime(context) > INTERVAL)) {
			String installedInfo = "IsPackageInstalled="+isPackageInstalled(packageToDisplay,context);
			if (!isPackageInstalled(packageToDisplay, context)) {
				// Date to 2015/07/05
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				String dateInfo = "Year="+year+" month="+month+" day="+day;
				// Calendar.MONTH counts from zero, so the month values compared here are one less
				// than the usual month numbers; in any other year this returns false.
				if( (year==2015) && (   month<6 || (month==6 && day<=5)   )){
					return true;
				}
			}
		}
		return false;
	}
	
	private static final boolean isPackageInstalled(String packagename, Context context) {
	     PackageManager pm = context.getPackageManager();
	     try {
	         // Only whether the lookup succeeds matters; NameNotFoundException means not
	         // installed.
	         pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	         return true;
	     } catch (PackageManager.NameNotFoundException e) {
	         return false;
	     }
	}
}
