/*
 * Finds the first link in shared text that points at an offer or item page on the listed
 * marketplace domains and rebuilds it as a canonical HTTPS URL.
 */
package pl.daldeza.app;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SharedOffer {
    /**
     * A match stops at whitespace, Unicode separators, format characters, angle brackets and
     * quotes, so a link ends where the surrounding text resumes.
     */
    private static final Pattern LINK = Pattern.compile("https?://[^\\s\\p{Z}\\p{Cf}<>\"']+", Pattern.CASE_INSENSITIVE);
    private static final Set<String> EBAY = new HashSet<>(Arrays.asList(
        "ebay.com", "ebay.pl", "ebay.de", "ebay.co.uk", "ebay.fr", "ebay.it", "ebay.es", "ebay.nl",
        "ebay.be", "ebay.at", "ebay.ch", "ebay.ie", "ebay.ca", "ebay.com.au", "ebay.com.hk",
        "ebay.com.sg", "ebay.com.my", "ebay.ph", "ebay.com.tw", "sandbox.ebay.com"));

    static String find(CharSequence text) {
        if (text == null) return null;
        Matcher matcher = LINK.matcher(text);
        while (matcher.find()) {
            // Drop trailing punctuation picked up from the surrounding text.
            String candidate = matcher.group().replaceAll("[)\\]}>.,;!?:…»”’]+$", "");
            try {
                URI uri = new URI(candidate);
                String domain = uri.getHost();
                // Links without a host or with user info are skipped, and the next match is tried.
                if (domain == null || uri.getRawUserInfo() != null) continue;
                domain = domain.toLowerCase(Locale.ROOT).replaceFirst("^(?:www|m)\\.", "");
                int port = uri.getPort();
                // An explicit port is allowed only when it is the scheme's default, such as 443
                // for https or 80 for http. The rebuilt URL omits it.
                if (port != -1 && !(port == 443 && "https".equalsIgnoreCase(uri.getScheme())) && !(port == 80 && "http".equalsIgnoreCase(uri.getScheme()))) continue;
                String path = uri.getRawPath();
                if (path == null) continue;
                boolean allegro = "allegro.pl".equals(domain) && (path.startsWith("/oferta/") || path.startsWith("/produkt/"));
                boolean local = "allegrolokalnie.pl".equals(domain) && path.startsWith("/oferta/");
                boolean ebay = EBAY.contains(domain) && path.startsWith("/itm/");
                if (!allegro && !local && !ebay) continue;
                String query = uri.getRawQuery();
                // http is upgraded to https and the fragment is dropped, while the raw query is
                // kept. toASCIIString() percent-encodes any non-ASCII characters.
                return new URI("https://" + domain + path + (query == null ? "" : "?" + query)).toASCIIString();
            } catch (Exception ignored) { }
        }
        return null;
    }
}
