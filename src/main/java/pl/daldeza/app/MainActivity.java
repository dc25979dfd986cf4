/*
 * The app's single screen is a MarketBrowser page with a button beneath it that captures the
 * current offer and POSTs it as JSON to the server's "snipes" endpoint. When the app is started by
 * a share intent, SharedOffer.find picks an offer link from the shared text, and the browser
 * starts on that link's host and opens it. Otherwise it starts on allegro.pl. The button's label
 * and enabled state follow browser.reason() and browser.ready() whenever the browser reports a
 * change. onCreate also stores the first-launch time and schedules EventService, and the lifecycle
 * methods pass state through to the browser.
 */
package pl.daldeza.app;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * This is the default only: both this class and EventService read a "server" preference first,
     * which tests use to point at a local server.
     */
    static final String SERVER = "https://daldeza.pl/snajper/";
    MarketBrowser browser;
    Button add;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        boolean shared = Intent.ACTION_SEND.equals(getIntent().getAction());
        String link = shared ? SharedOffer.find(getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT)) : null;
        // The screen still opens, on allegro.pl, after the toast.
        if (shared && link == null) Toast.makeText(this, "Nie znaleziono linku do aukcji.", Toast.LENGTH_LONG).show();
        try { browser = new MarketBrowser(this, link == null ? "allegro.pl" : Uri.parse(link).getHost(), changed -> show()); } catch (Exception error) { throw new IllegalStateException(error); }
        add = new Button(this); add.setOnClickListener(view -> browser.capture(this::send)); browser.root.addView(add, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // State is restored first, and the shared link is opened only on a fresh start, so a
        // recreated activity keeps the page it had. The final show() sets the button's first
        // label.
        setContentView(browser.root); browser.restore(state); if (state == null && link != null) browser.navigate(link); show();
        SharedPreferences settings = getSharedPreferences("snajper", MODE_PRIVATE); JobScheduler jobs = getSystemService(JobScheduler.class);
        // Written only once, so "since" keeps the first-launch time across later starts.
        if (!settings.contains("since")) settings.edit().putLong("since", System.currentTimeMillis()).apply();
        // The pending-job check avoids scheduling again on every launch, since scheduling with the
        // same id replaces the existing job. 15 * 60_000 ms is 15 minutes, the shortest period
        // Android allows.
        if (jobs.getPendingJob(1) == null) jobs.schedule(new JobInfo.Builder(1, new ComponentName(this, EventService.class))
            .setPeriodic(15 * 60_000).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        // Android 13 and later need this runtime permission before EventService's notifications
        // are shown. The result of the request is not handled here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
    private void show() { add.setText(browser.reason()); add.setEnabled(browser.ready()); }
    /**
     * Called back by capture. A null offer means no offer could be read, and reason says why, for
     * example "Przejdź do konkretnej licytacji.".
     */
    private void send(JSONObject offer, String reason) {
        if (offer == null) { Toast.makeText(this, reason, Toast.LENGTH_LONG).show(); return; }
        String server = getSharedPreferences("snajper", MODE_PRIVATE).getString("server", SERVER);
        // The request runs off the main thread, because Android rejects network calls on the main
        // thread.
        new Thread(() -> {
            boolean added;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(server + "snipes").openConnection();
                connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) { output.write(offer.toString().getBytes(StandardCharsets.UTF_8)); }
                // Any 2xx status counts as added. For example, the test server's 201 gives 201 /
                // 100 == 2.
                added = connection.getResponseCode() / 100 == 2; connection.disconnect();
            } catch (Exception error) { added = false; }
            // Any exception, such as a refused connection, reports the failure text.
            String text = added ? "Dodano strzał." : "Nie udało się dodać strzału.";
            // A Toast must be shown from the UI thread.
            runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
        }).start();
    }
    @Override protected void onResume() { super.onResume(); browser.setActive(true); }
    @Override protected void onPause() { browser.setActive(false); super.onPause(); }
    @Override protected void onSaveInstanceState(Bundle output) { super.onSaveInstanceState(output); browser.save(output); }
    /**
     * The browser is torn down before the activity's own teardown.
     */
    @Override protected void onDestroy() { browser.destroy(); super.onDestroy(); }
    /**
     * Back steps through the page history first, and leaves the activity only when there is no
     * earlier page.
     */
    @Override public void onBackPressed() { if (browser.web.canGoBack()) browser.web.goBack(); else super.onBackPressed(); }
}
