/*
 * Runs a WebView limited to HTTPS pages of the configured host, its subdomains and one more fixed
 * domain, and reads auction data from those pages with a bundled script. The result is reported to
 * a listener and, for explicit captures, to a one-shot callback. Each read gets a random request
 * id and a snapshot of the URL. A web message is accepted only if it comes from an allowed origin
 * and echoes both, and finish() then stores the offer, which stays ready for 15 seconds. Page
 * starts, history changes and load errors invalidate any read in flight, and while active a new
 * read is scheduled 2.5 seconds after each one ends.
 */
package pl.daldeza.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONObject;

final class MarketBrowser {
    interface Listener { void changed(MarketBrowser browser); }
    /**
     * Receives either an offer with a null reason, or a null offer with a message explaining why
     * reading failed.
     */
    interface Capture { void complete(JSONObject offer, String reason); }

    final LinearLayout root;
    final WebView web;
    private final Activity activity;
    private final Listener listener;
    private final String host;
    private final String home;
    private final String reader;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProgressBar progress;
    private final TextView error;
    /**
     * When false, inspect() never injects the script, and every read ends at once with the WebView
     * update message.
     */
    private final boolean bridgeSupported;
    private boolean active;
    private boolean destroyed;
    private JSONObject offer;
    /**
     * Taken from the monotonic elapsed clock, so the 15-second freshness check in ready() ignores
     * wall-clock changes.
     */
    private long capturedElapsed;
    /**
     * Id of the read in flight, or null. Replies carrying any other id are dropped, and a poll
     * will not start while it is set.
     */
    private String request;
    /**
     * URL captured when the read started. Replies must match it and the current URL, so data from
     * a page the user has left is ignored.
     */
    private String requestedUrl;
    /**
     * Non-null while the error view is shown. It blocks reads, hides the progress bar and is the
     * target of retry().
     */
    private String failedUrl;
    private String reason = "Przejdź do konkretnej licytacji.";
    private Capture completion;

    /**
     * Re-reads the current page only while the browser is visible and not destroyed. It is posted
     * after each finished read and after history updates.
     */
    private final Runnable poll = () -> { if (active && !destroyed) inspect(null); };
    /**
     * Fires 7.5 s after the script is injected if no matching reply arrived, ending the read as a
     * failure and completing any pending callback.
     */
    private final Runnable timeout = () -> finish(null, "Nie udało się odczytać aukcji. Poczekaj na załadowanie strony.");

    @SuppressLint("SetJavaScriptEnabled")
    MarketBrowser(Activity activity, String host, Listener listener) throws Exception {
        this.activity = activity; this.host = host; this.home = "https://" + host + "/"; this.listener = listener;
        // Loads the whole script into memory in 8 KiB chunks and decodes it as UTF-8. A missing
        // asset makes the constructor throw.
        try (InputStream input = activity.getAssets().open("market-reader.js"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            reader = new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
        root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(2)));
        error = new TextView(activity); error.setText("Nie można wczytać strony. Dotknij, aby ponowić.");
        error.setPadding(dp(24), dp(28), dp(24), dp(28)); error.setVisibility(View.GONE); error.setOnClickListener(view -> retry());
        root.addView(error);
        web = new WebView(activity); root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        bridgeSupported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        // Only the three exact HTTPS origins of the host may post. The lambda's fourth argument
        // says whether the sender is the main frame, and subframe messages are ignored.
        if (bridgeSupported) WebViewCompat.addWebMessageListener(web, "SnajperMarketMessages", new HashSet<>(Arrays.asList(
            "https://" + host, "https://www." + host, "https://m." + host)), (view, message, origin, frame, reply) -> {
                if (destroyed || !frame || !readable(origin.toString()) || !readable(web.getUrl()) || request == null) return;
                try {
                    // Empty or oversized payloads are dropped without ending the read, so the
                    // timeout still settles it.
                    if (message.getData() == null || message.getData().length() > 16 * 1024) return;
                    JSONObject packet = new JSONObject(message.getData());
                    // All three checks must pass: same request id, the same URL reported by the
                    // page, and the WebView still showing that URL.
                    if (!request.equals(packet.optString("request")) || !requestedUrl.equals(packet.optString("href")) || !requestedUrl.equals(web.getUrl())) return;
                    JSONObject data = packet.optJSONObject("data");
                    // Null data ends the read as a failure with the page's reason or a default
                    // message. Data that is not an auction, or that names another URL, is ignored
                    // and left for the timeout.
                    if (data == null || (data.optBoolean("isAuction") && requestedUrl.equals(data.optString("url")))) {
                        finish(data, packet.optString("reason", "Tylko trwające licytacje."));
                    }
                } catch (Exception error) { finish(null, "Nie udało się odczytać danych aukcji."); }
            });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                // The bar is hidden at 100% and while the error view is shown.
                progress.setProgress(value); progress.setVisibility(value < 100 && failedUrl == null ? View.VISIBLE : View.GONE);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only top-level navigations are intercepted; subframes load normally.
                if (!request.isForMainFrame()) return false; Uri uri = request.getUrl();
                if (browsable(uri)) return false;
                // Other HTTPS, mailto and tel links are opened by another app, and a missing
                // handler is silently ignored. Every other scheme is blocked by returning true.
                if (Arrays.asList("https", "mailto", "tel").contains(uri.getScheme())) {
                    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) { }
                }
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { failedUrl = null; error.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); invalidate(); }
            // Cookies are flushed so the login session persists. A finished load triggers a read
            // unless it ended in an error.
            @Override public void onPageFinished(WebView view, String url) { CookieManager.getInstance().flush(); if (active && failedUrl == null) inspect(null); }
            // A history change invalidates the current read and schedules a fresh one 300 ms
            // later.
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reloaded) { invalidate(); if (active && failedUrl == null) handler.postDelayed(poll, 300); }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError failure) {
                if (request.isForMainFrame()) failed(request.getUrl().toString());
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only server errors replace the page with the error view; 4xx pages are shown as
                // the site renders them.
                if (request.isForMainFrame() && response.getStatusCode() >= 500) failed(request.getUrl().toString());
            }
        });
    }

    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private boolean readable(String value) {
        try { Uri uri = Uri.parse(value); String domain = uri.getHost();
            return "https".equals(uri.getScheme()) && (uri.getPort() == -1 || uri.getPort() == 443) && domain != null &&
                (domain.equals(host) || domain.equals("www." + host) || domain.equals("m." + host));
        } catch (Exception error) { return false; }
    }
    /**
     * Allows any subdomain of the host plus the fixed extra domain, so the user can browse them
     * even though reads only work on readable() pages.
     */
    private boolean browsable(Uri uri) {
        String domain = uri.getHost();
        return "https".equals(uri.getScheme()) && (uri.getPort() == -1 || uri.getPort() == 443) && domain != null &&
            (domain.equals(host) || domain.endsWith("." + host) || domain.equals("allegro.pl") || domain.endsWith(".allegro.pl"));
    }
    /**
     * Clears the request id first, so a late reply fails the request check. The pending callback
     * is detached before the listener runs, then told that the page changed.
     */
    private void invalidate() {
        handler.removeCallbacks(poll); handler.removeCallbacks(timeout); request = null; offer = null;
        Capture pending = completion; completion = null; reason = "Czekamy na dane licytacji."; listener.changed(this);
        if (pending != null) pending.complete(null, "Strona zmieniła się podczas odczytu aukcji.");
    }
    /**
     * Remembers the failing URL for retry only if the WebView may browse it; otherwise retry goes
     * to the home page.
     */
    private void failed(String url) { failedUrl = browsable(Uri.parse(url)) ? url : home; invalidate(); error.setVisibility(View.VISIBLE); web.setVisibility(View.GONE); progress.setVisibility(View.GONE); }
    void retry() { if (failedUrl != null) { String target = failedUrl; failedUrl = null; web.loadUrl(target); } }
    void setActive(boolean value) {
        active = value; handler.removeCallbacks(poll);
        // The first activation loads the home page. Later activations re-read the page already
        // shown.
        if (value) { web.onResume(); if (web.getUrl() == null) web.loadUrl(home); else inspect(null); }
        else web.onPause();
    }
    void navigate(String url) { web.loadUrl(url); }
    /**
     * Example: an offer captured at elapsed 100000 ms stays ready until 114999 ms, provided no
     * capture is pending and no error is shown.
     */
    boolean ready() { return offer != null && SystemClock.elapsedRealtime() - capturedElapsed < 15_000 && completion == null && failedUrl == null; }
    String reason() { return ready() ? "Dodaj strzał z tej licytacji" : reason; }
    /**
     * An explicit capture starts even while a poll read is in flight. Its new request id makes the
     * earlier reply fail the id check.
     */
    void capture(Capture callback) { inspect(callback); }

    private void inspect(Capture callback) {
        if (destroyed) return;
        // A background poll never interrupts a read in flight; only a capture callback does.
        if (request != null && callback == null) return;
        handler.removeCallbacks(poll); handler.removeCallbacks(timeout);
        if (!bridgeSupported || !readable(web.getUrl()) || failedUrl != null) {
            // finish() settles any earlier pending callback, and the new callback then gets the
            // same reason.
            finish(null, bridgeSupported ? "Przejdź do konkretnej licytacji." : "Zaktualizuj Android System WebView, aby odczytać aukcję.");
            if (callback != null) callback.complete(null, reason);
            return;
        }
        completion = callback; request = UUID.randomUUID().toString(); requestedUrl = web.getUrl();
        handler.postDelayed(timeout, 7_500);
        // The script is re-sent with each read, followed by a call that passes the quoted request
        // id. The answer arrives through the message listener, not the evaluation result.
        web.evaluateJavascript(reader + "\nwindow.__snajperReadMarket(" + JSONObject.quote(request) + ");", null);
        listener.changed(this);
    }

    private void finish(JSONObject data, String errorMessage) {
        // Runs for success, failure and timeout. After destroy() it does nothing, so late replies
        // have no effect.
        if (destroyed) return; handler.removeCallbacks(timeout); handler.removeCallbacks(poll);
        request = null; offer = data; capturedElapsed = SystemClock.elapsedRealtime();
        reason = data == null ? errorMessage : "Dodaj strzał z tej licytacji";
        // completion is cleared before the listener runs, so ready() can already be true inside
        // changed(). The callback is invoked last, after the next poll is scheduled.
        Capture pending = completion; completion = null; listener.changed(this);
        if (active) handler.postDelayed(poll, 2500);
        if (pending != null) pending.complete(data, data == null ? reason : null);
    }

    void save(Bundle output) { web.saveState(output); }
    void restore(Bundle input) { if (input != null) web.restoreState(input); }
    /**
     * Any pending callback is dropped without being called. The destroyed flag turns later
     * messages, polls and finishes into no-ops.
     */
    void destroy() { destroyed = true; handler.removeCallbacksAndMessages(null); completion = null; web.destroy(); }
}
