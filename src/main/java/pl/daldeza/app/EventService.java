/*
 * Runs as a periodic background job that fetches events newer than a stored cursor from the
 * configured server, posts a notification for each event the EventHistory accepts, and saves the
 * updated cursor and receipt list back to the "snajper" preferences. The "since" and "server"
 * values it reads are written by MainActivity or by tests. If anything in the fetch or the loop
 * throws, the poll returns before saving, so the next run starts again from the same cursor.
 */
package pl.daldeza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EventService extends JobService {
    /**
     * Returning true tells JobScheduler that the work goes on in the new thread. That thread ends
     * the job itself with jobFinished, passing false so no retry is requested.
     */
    @Override public boolean onStartJob(JobParameters job) { new Thread(() -> { poll(); jobFinished(job, false); }).start(); return true; }
    @Override public boolean onStopJob(JobParameters job) { return false; }

    void poll() {
        SharedPreferences settings = getSharedPreferences("snajper", MODE_PRIVATE);
        EventHistory history = new EventHistory(settings.getLong("after", 0), settings.getString("receipts", ""));
        // since is the time MainActivity stored at first launch, or 0 if it was never stored.
        // shouldNotify gets it together with each event's "created" time.
        long since = settings.getLong("since", 0);
        String server = settings.getString("server", MainActivity.SERVER);
        // The after cursor goes into the query so the server can leave out events that were
        // already polled.
        try (Scanner input = new Scanner(new URL(server + "events?after=" + history.after()).openStream(), "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole response as one token. An empty
            // body makes it throw, which ends the poll below.
            JSONArray events = new JSONArray(input.useDelimiter("\\A").next());
            NotificationManager notifications = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists only updates its name, so calling this on
            // every poll still leaves a single "events" channel.
            notifications.createNotificationChannel(new NotificationChannel("events", "Zdarzenia", NotificationManager.IMPORTANCE_DEFAULT));
            for (int i = 0; i < events.length(); i++) {
                // A missing "id" or "created" field throws a JSONException, which drops the whole
                // batch, including the saving below.
                JSONObject event = events.getJSONObject(i); long id = event.getLong("id");
                if (history.shouldNotify(id, event.getLong("created"), since)) {
                    // The event id, cast to int, is the notification id, so posting the same id
                    // again replaces the earlier notification instead of adding one.
                    notifications.notify((int) id, new Notification.Builder(this, "events").setSmallIcon(android.R.drawable.stat_notify_more)
                        .setContentText(event.getString("text")).build());
                    history.delivered(id);
                }
                // polled runs for every event, notified or not. In notifiesEventsOnce the cursor
                // reaches 2 even though event 2 was held back by since.
                history.polled(id);
            }
        } catch (Exception error) { return; }
        // Reached only when the whole batch succeeded. apply() writes asynchronously.
        settings.edit().putLong("after", history.after()).putString("receipts", history.receipts()).apply();
    }
}
