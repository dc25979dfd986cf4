package pl.daldeza.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

public final class MainActivity extends Activity {
    MarketBrowser browser;
    Button add;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        try { browser = new MarketBrowser(this, "allegro.pl", changed -> show()); } catch (Exception error) { throw new IllegalStateException(error); }
        add = new Button(this); browser.root.addView(add, new LinearLayout.LayoutParams(-1, -2));
        setContentView(browser.root); browser.restore(state); show();
    }
    private void show() { add.setText(browser.reason()); add.setEnabled(browser.ready()); }
    @Override protected void onResume() { super.onResume(); browser.setActive(true); }
    @Override protected void onPause() { browser.setActive(false); super.onPause(); }
    @Override protected void onSaveInstanceState(Bundle output) { super.onSaveInstanceState(output); browser.save(output); }
    @Override protected void onDestroy() { browser.destroy(); super.onDestroy(); }
    @Override public void onBackPressed() { if (browser.web.canGoBack()) browser.web.goBack(); else super.onBackPressed(); }
}
