/*
 * Plays the home screen's part through Robolectric's shadow AppWidgetManager: addWidget creates
 * the widget, then polls until its title text is non-empty. Each round sleeps 100 ms and runs
 * pending main-looper tasks, for at most 50 rounds, so it waits roughly five seconds at most
 * before returning the view whatever it holds.
 */
package com.obmelix.ca;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen's part: adds the widget and shows what it displays once the reply has arrived. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    static View addWidget() throws InterruptedException {
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = home.createWidget(DamanAppWidgetProvider.class, R.layout.daman_appwidget);
        // If the title never fills, the loop ends after 50 rounds and the view is returned with an
        // empty title.
        for (int i = 0; i < 50 && text(home.getViewFor(id), R.id.title).isEmpty(); i++) {
            Thread.sleep(100);
            // Idling runs tasks posted to the main thread, so updates posted there are applied
            // before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return home.getViewFor(id);
    }

    static String text(View widget, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if it is
        // absent.
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void show() throws InterruptedException {
        View widget = addWidget();
        System.out.println(text(widget, R.id.title) + "\n" + text(widget, R.id.remaining_days));
    }
}
