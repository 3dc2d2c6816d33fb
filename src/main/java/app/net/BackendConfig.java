package app.net;

import android.content.Context;

import com.brilara.sleeptuning.BrilaRaApplication;

/**
 * The one place that says which machine serves the app's HTTP back ends (backend.example,
 * backend.nimbus.example, api.example ...). The hosts written in the code are kept only as names
 * of the route when a base URL is configured: url() keeps their path and puts them on the base
 * read from the system property "aika.backend.url", else from aika_prefs "backend_base_url" (this
 * machine, where the local stand-in server listens). Without a setting the code's URL is used as
 * written.
 */
public final class BackendConfig {
    public static final String PROPERTY = "aika.backend.url";
    public static final String PREF_KEY = "backend_base_url";

    private BackendConfig() {
    }

    /** The configured base URL, without a trailing slash, or null when none is set. */
    public static String baseUrl() {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty()) {
            Context context = BrilaRaApplication.instance;
            if (context != null) {
                base = context.getSharedPreferences("aika_prefs", Context.MODE_PRIVATE).getString(PREF_KEY, null);
            }
        }
        if (base == null || base.isEmpty()) {
            return null;
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * Maps a URL as written in the code onto the configured base: "https://backend.example/api/x"
     * becomes base + "/api/x". A URL without a host part is appended to the base as it is.
     */
    public static String url(String codeUrl) {
        String base = baseUrl();
        if (base == null) {
            return codeUrl;
        }
        int scheme = codeUrl.indexOf("://");
        if (scheme < 0) {
            return base + (codeUrl.startsWith("/") ? codeUrl : "/" + codeUrl);
        }
        int path = codeUrl.indexOf('/', scheme + 3);
        return base + (path < 0 ? "" : codeUrl.substring(path));
    }
}
