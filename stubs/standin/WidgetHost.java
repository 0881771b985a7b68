/*
 * The host's part, for the tests and the start: the home screen's widget host, which on a device
 * takes the views that a provider gives for all its widgets (AppWidgetManager.updateAppWidget with
 * the provider's ComponentName) to each of them; Robolectric's AppWidgetManager has no service
 * behind that call. This shadow hands them to the widgets that Robolectric's own shadow keeps
 * (registered in robolectric.properties).
 */
package standin;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
