/*
 * Tests the widget provider's remaining-days wording and what the widget shows after a normal
 * server reply, an error reply and no network. Replies come from a short-lived local HTTP server
 * whose URL is put in the events.url system property before HomeScreen adds the widget and waits
 * for its title. Dates are built relative to today, so the expected day counts hold on any run
 * date.
 */
package com.obmelix.ca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DamanAppWidgetProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives a date that many days from today as yyyy/MM/dd with a fixed 18:00 time; negative
     * values give past dates, as remaining(-3) uses.
     */
    private static String inDays(int days) {
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 18:00";
    }

    private View addWidgetServing(String reply) throws Exception {
        // Port 0 makes the system pick a free port, which is read back when building the URL
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apiv1/events/last", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, which can differ from the string's
            // character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The property is set before the widget is added, so it is in place while addWidget waits
        // for the reply.
        System.setProperty("events.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/apiv1/events/last?app_key=k");
        try {
            return HomeScreen.addWidget();
        } finally {
            // The server is stopped even if addWidget throws; a delay of 0 stops it without
            // waiting for open exchanges.
            server.stop(0);
        }
    }

    private String remaining(int days) {
        return new DamanAppWidgetProvider().getRemainingDaysText(inDays(days), context);
    }

    @Test
    public void remainingDaysText() {
        String today = context.getString(R.string.today_ar);
        assertEquals(today, remaining(0));
        // A past date gives the same text as today rather than a negative count.
        assertEquals(today, remaining(-3));
        assertEquals(context.getString(R.string.tomorrow_ar), remaining(1));
        assertEquals(context.getString(R.string.two_days_ar), remaining(2));
        // Ten days and eleven days use different plural strings, so both sides of that boundary
        // are checked.
        assertEquals("10 " + context.getString(R.string.days_ar), remaining(10));
        assertEquals("11 " + context.getString(R.string.day_ar), remaining(11));
    }

    @Test
    public void showsTheLastEvent() throws Exception {
        View widget = addWidgetServing("{\"status\":\"ok\",\"event\":{\"title\":\"Meeting\",\"event_date\":\"" + inDays(5) + "\"}}");
        assertEquals("Meeting", HomeScreen.text(widget, R.id.title));
        assertEquals("5 " + context.getString(R.string.days_ar), HomeScreen.text(widget, R.id.remaining_days));
    }

    @Test
    public void showsServerFailure() throws Exception {
        View widget = addWidgetServing("{\"status\":\"error\"}");
        assertEquals("تعثر الإتصال بالخادم", HomeScreen.text(widget, R.id.title));
    }

    @Test
    public void showsNoInternetAtOnce() throws Exception {
        // Clearing the active network makes the device look offline, so no server is started and
        // the message is expected straight away.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        View widget = HomeScreen.addWidget();
        assertEquals("الرجاء التأكد من خدمة الإنترنت", HomeScreen.text(widget, R.id.title));
    }
}
