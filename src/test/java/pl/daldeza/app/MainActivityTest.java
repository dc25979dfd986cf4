package pl.daldeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
    static final String OFFER = "https://allegro.pl/oferta/rower-123";
    static final String AUCTION = "{\"isAuction\":true,\"url\":\"" + OFFER + "\",\"title\":\"Rower\",\"price\":120,\"currency\":\"PLN\"}";
    MainActivity app;
    WebView web;
    WebViewClient client;

    @Before public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = app.browser.web; client = shadowOf(web).getWebViewClient();
    }

    String open(String url) {
        web.loadUrl(url); client.onPageStarted(web, url, null); client.onPageFinished(web, url);
        return request();
    }

    String request() {
        Matcher request = Pattern.compile("__snajperReadMarket\\(\"([^\"]+)\"\\);$").matcher(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(request.find());
        return request.group(1);
    }

    void post(String origin, String request, String data) {
        ((ChromiumWebView) Shadow.extract(web)).postMessage(origin, "{\"request\":\"" + request + "\",\"href\":\"" + web.getUrl() + "\",\"data\":" + data + "}");
    }

    SnajperService serve(String server) throws Exception {
        SnajperService service = new SnajperService();
        app.getSharedPreferences("snajper", 0).edit().putString("server", server == null ? service.url() : server).commit();
        return service;
    }

    String snipe() throws Exception {
        post("https://allegro.pl", open(OFFER), AUCTION);
        ShadowToast.reset(); app.add.performClick(); post("https://allegro.pl", request(), AUCTION);
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void startsOnAllegro() {
        assertEquals("https://allegro.pl/", web.getUrl());
        assertEquals("Przejdź do konkretnej licytacji.", app.add.getText().toString());
        assertFalse(app.add.isEnabled());
    }

    @Test public void capturesAuction() {
        post("https://allegro.pl", open(OFFER), AUCTION);
        assertEquals("Dodaj strzał z tej licytacji", app.add.getText().toString());
        assertTrue(app.add.isEnabled());
    }

    @Test public void addsSnipe() throws Exception {
        SnajperService service = serve(null);
        assertEquals("Dodano strzał.", snipe());
        assertEquals(OFFER, service.snipes.getJSONObject(0).getString("url"));
        assertEquals("Rower", service.snipes.getJSONObject(0).getString("title"));
    }

    @Test public void reportsSnipesNotAdded() throws Exception {
        SnajperService service = serve(null);
        app.add.performClick(); post("https://allegro.pl", request(), "null,\"reason\":\"Przejdź do konkretnej licytacji.\"");
        assertEquals("Przejdź do konkretnej licytacji.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.snipes.length());
        serve("http://127.0.0.1:1/");
        assertEquals("Nie udało się dodać strzału.", snipe());
    }

    @Test public void ignoresOtherPacketsAndShowsReasonsAndErrors() {
        String request = open(OFFER);
        post("https://allegro.pl", "other", AUCTION);
        post("https://evil.example", request, AUCTION);
        assertEquals("Czekamy na dane licytacji.", app.add.getText().toString());
        assertFalse(app.add.isEnabled());
        post("https://allegro.pl", request, "null,\"reason\":\"Przejdź do konkretnej licytacji.\"");
        assertEquals("Przejdź do konkretnej licytacji.", app.add.getText().toString());
        String failed = "https://allegro.pl/oferta/lampa-9";
        client.onReceivedError(web, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(failed) : true), null);
        View error = app.browser.root.getChildAt(1);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        error.performClick();
        assertEquals(failed, web.getUrl());
    }
}
