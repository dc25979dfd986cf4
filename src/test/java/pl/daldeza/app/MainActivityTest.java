package pl.daldeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startsOnAllegro() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://allegro.pl/", app.browser.web.getUrl());
        assertEquals("Przejdź do konkretnej licytacji.", app.add.getText().toString());
        assertFalse(app.add.isEnabled());
    }
}
