/*
 * Robolectric tests drive MainActivity through its WebView. open() loads a URL and fires the page
 * callbacks by hand. request() pulls the request id out of the last JavaScript the app evaluated.
 * post() delivers a reply through the ChromiumWebView shadow's message listener, as if the page
 * had sent it. serve() starts a local SnajperService and points the "server" preference at it, and
 * snipe() chains these steps to capture an auction, press the button and wait for the resulting
 * toast. Each test gets a fresh activity from start().
 */
package pl.daldeza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String ORIGIN = "https://allegro.pl", OFFER = "https://allegro.pl/oferta/rower-123";
    /**
     * This is the market data the tests feed to the app as if the page had read it: an auction
     * with a url, title, price and currency.
     */
    static final String AUCTION = "{\"isAuction\":true,\"url\":\"" + OFFER + "\",\"title\":\"Rower\",\"price\":120,\"currency\":\"PLN\"}";
    MainActivity app;
    WebView web;
    WebViewClient client;

    @Before public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The client is taken from the shadow so tests can fire page callbacks directly, as
        // Robolectric loads no real pages.
        web = app.browser.web; client = shadowOf(web).getWebViewClient();
    }

    String open(String url) {
        // The app evaluates its read script after the page finishes, so the request id is taken
        // only after onPageFinished.
        web.loadUrl(url); client.onPageStarted(web, url, null); client.onPageFinished(web, url);
        return request();
    }

    String request() {
        // The last evaluated script must end with __snajperReadMarket("<id>"). Group 1 is that id,
        // and the assertion fails the test otherwise.
        Matcher request = Pattern.compile("__snajperReadMarket\\(\"([^\"]+)\"\\);$").matcher(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(request.find());
        return request.group(1);
    }

    /**
     * data is spliced in raw, so a caller can pass "null,\"reason\":\"...\"" to send null data
     * with a reason field beside it.
     */
    void post(String origin, String request, String data) {
        ((ChromiumWebView) Shadow.extract(web)).postMessage(origin, "{\"request\":\"" + request + "\",\"href\":\"" + web.getUrl() + "\",\"data\":" + data + "}");
    }

    SnajperService serve(String server) throws Exception {
        SnajperService service = new SnajperService();
        app.getSharedPreferences("snajper", Context.MODE_PRIVATE).edit().putString("server", server == null ? service.url() : server).commit();
        return service;
    }

    String snipe() throws Exception {
        // The first reply makes the button ready. Clicking starts a new capture with its own
        // request id, and answering that lets send run.
        post(ORIGIN, open(OFFER), AUCTION);
        ShadowToast.reset(); app.add.performClick(); post(ORIGIN, request(), AUCTION);
        // send posts from its own thread, so this waits up to 100 × 50 ms = 5 s. It idles the main
        // looper each time so the toast from runOnUiThread can appear.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void startsOnAllegro() {
        // With no shared link, the browser opens the root of allegro.pl.
        assertEquals("https://allegro.pl/", web.getUrl());
        assertEquals("Przejdź do konkretnej licytacji.", app.add.getText().toString());
        assertFalse(app.add.isEnabled());
    }

    @Test public void capturesAuction() {
        post(ORIGIN, open(OFFER), AUCTION);
        assertEquals("Dodaj strzał z tej licytacji", app.add.getText().toString());
        assertTrue(app.add.isEnabled());
    }

    @Test public void addsSnipe() throws Exception {
        SnajperService service = serve(null);
        assertEquals("Dodano strzał.", snipe());
        // The service keeps the posted JSON, so url and title must come through unchanged.
        assertEquals(OFFER, service.snipes.getJSONObject(0).getString("url"));
        assertEquals("Rower", service.snipes.getJSONObject(0).getString("title"));
    }

    @Test public void reportsSnipesNotAdded() throws Exception {
        SnajperService service = serve(null);
        // A null offer with a reason shows the reason as a toast, and nothing is posted.
        app.add.performClick(); post(ORIGIN, request(), "null,\"reason\":\"Przejdź do konkretnej licytacji.\"");
        assertEquals("Przejdź do konkretnej licytacji.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.snipes.length());
        serve("http://127.0.0.1:1/");
        assertEquals("Nie udało się dodać strzału.", snipe());
    }

    @Test public void notifiesEventsOnce() throws Exception {
        serve(null); snipe();
        // 15 * 60_000 = 900000 ms, the period MainActivity set.
        assertEquals(15 * 60_000, app.getSystemService(JobScheduler.class).getPendingJob(1).getIntervalMillis());
        EventService job = Robolectric.setupService(EventService.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Two polls give one notification for the one event, so a second poll must not repeat it.
        job.poll(); job.poll();
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Dodano strzał: Rower", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // With since at Long.MAX_VALUE, the second snipe's event 2 gets no notification, yet the
        // cursor still moves to 2.
        app.getSharedPreferences("snajper", Context.MODE_PRIVATE).edit().putLong("since", Long.MAX_VALUE).commit();
        snipe(); job.poll();
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(2, app.getSharedPreferences("snajper", Context.MODE_PRIVATE).getLong("after", 0));
    }

    MainActivity share(String text) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get();
    }

    @Test public void opensSharedLinks() {
        assertEquals(OFFER, share("Zobacz: https://www.allegro.pl/oferta/rower-123.").browser.web.getUrl());
        WebView ebay = share("https://m.ebay.de/itm/42").browser.web;
        assertEquals("https://ebay.de/itm/42", ebay.getUrl());
        // On eBay too, the app starts reading the page by evaluating its script.
        assertNotNull(shadowOf(ebay).getLastEvaluatedJavascript());
        // A category link is not an offer, so the app opens allegro.pl and shows the not-found
        // toast.
        assertEquals("https://allegro.pl/", share("Bez linku https://allegro.pl/kategoria/rowery").browser.web.getUrl());
        assertEquals("Nie znaleziono linku do aukcji.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void ignoresOtherPacketsAndShowsReasonsAndErrors() {
        String request = open(OFFER);
        // A reply with the wrong request id, or from an origin the listener does not accept,
        // leaves the label waiting.
        post(ORIGIN, "other", AUCTION);
        post("https://evil.example", request, AUCTION);
        assertEquals("Czekamy na dane licytacji.", app.add.getText().toString());
        post(ORIGIN, request, "null,\"reason\":\"Przejdź do konkretnej licytacji.\"");
        assertEquals("Przejdź do konkretnej licytacji.", app.add.getText().toString());
        String failed = "https://allegro.pl/oferta/lampa-9";
        // The proxy's getUrl returns the failed URL, and every other method returns true, so the
        // request looks like a main-frame request.
        client.onReceivedError(web, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(failed) : true), null);
        // Child 1 of root is the error view. Clicking it loads the failed URL again.
        View error = app.browser.root.getChildAt(1);
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        assertEquals(failed, web.getUrl());
    }
}
