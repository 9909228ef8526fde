package io.dcloud;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric's AppWidgetManager has no widget service, so it drops partial updates. This plays
 * the service's part: a partial update is added on top of what the widget shows, and a later full
 * update still replaces it all.
 */
@Implements(AppWidgetManager.class)
public class ShadowPartialAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            partiallyUpdateAppWidget(appWidgetId, views);
        }
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        View shown = getViewFor(appWidgetId);
        if (shown == null) {
            // As with the service, where nothing is shown yet the partial update is the whole one.
            updateAppWidget(appWidgetId, views);
        } else {
            views.reapply(shown.getContext(), shown);
        }
    }
}
