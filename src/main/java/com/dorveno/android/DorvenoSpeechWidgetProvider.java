/*
 * Sets every placed widget's button to open DorvenoMark2Activity with ACTION_SEARCH_LONG_PRESS,
 * the action the main screen receives for this. All widget ids share one RemoteViews.
 */
package com.dorveno.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home screen widget whose button opens the main screen listening.
 */
public class DorvenoSpeechWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent intentLongpress = new Intent(context.getApplicationContext(), DorvenoMark2Activity.class);
		intentLongpress.setAction(Intent.ACTION_SEARCH_LONG_PRESS);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.speech_widget_layout);
		remoteViews.setOnClickPendingIntent(R.id.widgetSpeechBtn,
				PendingIntent.getActivity(context, -2, intentLongpress, PendingIntent.FLAG_CANCEL_CURRENT));
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}
}
