package com.belrafen.notes.widget;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.belrafen.notes.ActivityLauncher;
import com.belrafen.notes.R;
import com.belrafen.notes.utils.MediaHelper;

// Widget button in the homescreen which, when tapped, launches the app allowing user to add a note.
public class WidgetAddNote extends AppWidgetProvider {

	/**
	 * Every instance gets the same views and click intent, so all add-note buttons look and behave
	 * alike.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_button);
		// Set the button icon
		Bitmap bm = MediaHelper.drawableToBitmap(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_widget_button, context.getTheme()));
		views.setImageViewBitmap(R.id.widget_icon, bm);

		// Start the activity when button image is clicked
		Intent intV = new Intent(context, ActivityLauncher.class);
		intV.addCategory(Intent.CATEGORY_LAUNCHER);
		// Marks the launch as coming from this widget.
		intV.putExtra("WidgetAddNote", true);
		// With request code 0 and no flags, every instance shares one PendingIntent.
		PendingIntent pintV = PendingIntent.getActivity(context, 0, intV, 0);
		views.setOnClickPendingIntent(R.id.widget_button, pintV);

		// Apply the views to each of the widget instances
		for(int widgetId: appWidgetIds) {
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}
}
