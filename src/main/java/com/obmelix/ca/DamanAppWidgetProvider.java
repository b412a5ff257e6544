/*
 * Fills each home-screen widget instance with an event title and a countdown to the event, fetched
 * as JSON over HTTP. onUpdate builds a RemoteViews for each widget id and checks connectivity.
 * When offline it shows a message at once. Otherwise it queues a Volley GET whose success callback
 * reads the event, turns its date into a label via getRemainingDaysText, and pushes the views to
 * the AppWidgetManager. On a request error the widget is not updated, so it keeps what it showed
 * before.
 */
package com.obmelix.ca;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RemoteViews;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class DamanAppWidgetProvider extends AppWidgetProvider {

    /**
     * Compares calendar dates only: LocalDate.parse reads the time part of "yyyy/MM/dd HH:mm" but
     * drops it. A dateStr in any other shape throws DateTimeParseException.
     */
    String getRemainingDaysText(String dateStr, Context context) {

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
        DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        LocalDate eventDate = LocalDate.parse(dateStr, formatter);
        LocalDate today = LocalDate.now();
        String formattedEventDate = dayFormatter.format(eventDate);
        String todayFormatted = dayFormatter.format(today);
        String tomorrowFormatted = dayFormatter.format(today.plus(1, ChronoUnit.DAYS));
        String twoDaysFormatted = dayFormatter.format(today.plus(2, ChronoUnit.DAYS));
        // Whole days from today to the event date, so a past event gives a negative number and an
        // event five days ahead gives 5.
        long days = ChronoUnit.DAYS.between(today, eventDate);

        String remainingDaysText;
        // Past and same-day events both get the today label, which means the branches after the
        // two-day check only see days of 3 or more.
        if (formattedEventDate.equals(todayFormatted) || days <= 0) {
            remainingDaysText = context.getString(R.string.today_ar);
        } else if (formattedEventDate.equals(tomorrowFormatted)) {
            remainingDaysText = context.getString(R.string.tomorrow_ar);
        } else if (formattedEventDate.equals(twoDaysFormatted)) {
            remainingDaysText = context.getString(R.string.two_days_ar);
        } else if (days > 10) {
            remainingDaysText = days + " " + context.getString(R.string.day_ar);
        } else {
            remainingDaysText = days + " " + context.getString(R.string.days_ar);
        }

        return remainingDaysText;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them

        for (int appWidgetId : appWidgetIds) {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.daman_appwidget);

            // set loading text
            views.setTextViewText(R.id.title, "يتم تحميل البيانات...");

            // check if device connected
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, hence the null check
            // before isConnected.
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {

                // fetch remote data
                RequestQueue requestQueue = Volley.newRequestQueue(context);
                JsonObjectRequest eventRequest;
                // The endpoint comes from the events.url system property, with the built-in URL
                // used when that property is unset.
                String url = System.getProperty("events.url", "https://events-api.example/apiv1/events/last?app_key=APP_KEY_PLACEHOLDER");

                eventRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    response -> {
                        // The callback captures views, appWidgetId and requestQueue from this loop
                        // iteration, so each response updates only its own widget.
                        try {
                            // check if data received ok
                            String status = response.getString("status");
                            if (status.equals("ok")) {
                                // get set data
                                JSONObject event = response.getJSONObject("event");
                                String remainingDaysText = getRemainingDaysText(event.getString("event_date"), context);
                                views.setTextViewText(R.id.remaining_days, remainingDaysText);
                                views.setTextViewText(R.id.title, event.getString("title"));
                            } else {
                                // A status other than ok is raised as a JSONException so it shares
                                // the failure message with missing or malformed fields.
                                throw new JSONException("The connection to the server has failed");
                            }
                        } catch (JSONException e) {
                            views.setTextViewText(R.id.title, "تعثر الإتصال بالخادم");
                        }

                        // update the widget with new data
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                        // A new queue is created on every update, so it is stopped after its
                        // single response. The error callback stops it too.
                        requestQueue.stop();
                    },
                    error -> {
                        // request errors are ignored
                        requestQueue.stop();
                    }
                );
                // queue the request
                requestQueue.add(eventRequest);
            } else {
                // Without a connection no request is made, and the offline message replaces the
                // loading text immediately.
                views.setTextViewText(R.id.title, "الرجاء التأكد من خدمة الإنترنت");
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }
}
