/*
 * Rewrites backend URLs so every request can be pointed at another server chosen at run time,
 * while paths and queries stay as they are.
 */
package app.incaseof.support;

import java.util.regex.Matcher;

/**
 * Where the app's backend requests go. Each fetch passes its URL through url(): with the system
 * property "incaseof.backend" set (for example http://127.0.0.1:8080), the scheme and host are
 * swapped for that server and the path stays; without it the URL stands as the code gives it.
 */
public final class Backend
{
    public static String url(String url)
    {
        String server = System.getProperty("incaseof.backend");
        // An unset or empty property, or a null URL, returns the argument untouched.
        if (server == null || server.isEmpty() || url == null) return url;
        return url.replaceFirst("^[A-Za-z]+://[^/]+", Matcher.quoteReplacement(server));
    }
}
