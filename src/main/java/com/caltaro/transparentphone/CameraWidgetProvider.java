/*
 * Updates each listed widget so that tapping its iv_widget image opens MenuActivity.
 */
package com.caltaro.transparentphone;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class CameraWidgetProvider extends AppWidgetProvider{

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int i=0; i<appWidgetIds.length; i++) {
		   int currentWidgetId = appWidgetIds[i];
    	   // Request code 0 and the same intent for every widget, so all of them share one
    	   // PendingIntent.
    	   PendingIntent openMenu = PendingIntent.getActivity(context, 0, new Intent(context, MenuActivity.class), 0);
		   RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.camera_appwidget);
		   updateViews.setOnClickPendingIntent(R.id.iv_widget, openMenu);
		   appWidgetManager.updateAppWidget( currentWidgetId, updateViews );
		}
	}
}
