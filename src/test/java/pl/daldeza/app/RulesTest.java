/*
 * Plain JUnit checks of two rule classes: which offer links SharedOffer.find picks from shared
 * text, and what EventHistory counts as already notified.
 */
package pl.daldeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    @Test public void sharedOfferFindsOfferLinks() {
        // The brackets, the trailing period and the "m." prefix are stripped.
        assertEquals("https://allegro.pl/oferta/a-1", SharedOffer.find("(https://m.allegro.pl/oferta/a-1)."));
        assertEquals("https://allegrolokalnie.pl/oferta/b", SharedOffer.find("https://allegro.pl/kategoria/x https://www.allegrolokalnie.pl/oferta/b"));
        // A user part, a port, plain http and an unknown domain are each rejected, so the whole
        // text gives null.
        assertNull(SharedOffer.find("https://user@allegro.pl/oferta/a-1 http://allegro.pl:8080/oferta/a-1 https://ebay.xyz/itm/7"));
        assertEquals("https://ebay.co.uk/itm/7?var=2", SharedOffer.find("https://www.ebay.co.uk/itm/7?var=2"));
    }

    @Test public void eventHistoryKeepsWhatWasNotified() {
        // The after cursor of 5 counts as seen. Entries like "x" or empty ones are dropped from
        // the receipts.
        EventHistory history = new EventHistory(5, "9,x,,12");
        assertTrue(history.contains(5));
        assertFalse(history.contains(6));
        assertEquals("9,12", history.receipts());
        // Once 200 newer ids (13 to 212) are delivered, the oldest kept receipt, 12, is dropped
        // while 13 stays.
        for (long id = 13; id < 213; id++) history.delivered(id);
        assertFalse(history.contains(12));
        assertTrue(history.contains(13));
    }
}
