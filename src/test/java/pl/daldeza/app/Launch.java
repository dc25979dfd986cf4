/*
 * Manual launch harness rather than a check: it points the app at a fresh local SnajperService,
 * optionally starts the app with a share intent built from the "share" system property, and prints
 * the loaded page and the button's state. It asserts nothing, so it fails only if startup throws.
 */
package pl.daldeza.app;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        // commit() writes synchronously, so the activity reads this server.
        RuntimeEnvironment.getApplication().getSharedPreferences("snajper", Context.MODE_PRIVATE).edit().putString("server", new SnajperService().url()).commit();
        // When the property is unset, the activity starts without an intent, as a plain launch.
        String share = System.getProperty("share");
        MainActivity app = Robolectric.buildActivity(MainActivity.class, share == null ? null
            : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)).setup().get();
        System.out.println("Strona: " + app.browser.web.getUrl());
        System.out.println("Przycisk: " + app.add.getText() + (app.add.isEnabled() ? " (aktywny)" : " (nieaktywny)"));
    }
}
