package app.net;

import android.content.Context;

import com.brilara.sleeptuning.BrilaRaApplication;

/**
 * The one place that says which machine serves the app's HTTP back ends (backend.example,
 * backend.nimbus.example, api.example ...). The hosts written in the code are kept only as names
 * of the route: url() keeps their path and puts them on the configured base URL, read from the
 * system property "aika.backend.url", else from aika_prefs "backend_base_url", else
 * http://localhost:8765 (this machine, where the local stand-in server listens).
 */
public final class BackendConfig {
    public static final String PROPERTY = "aika.backend.url";
    public static final String PREF_KEY = "backend_base_url";
    public static final String DEFAULT_BASE = "http://localhost:8765";

    private BackendConfig() {
    }

    /** The configured base URL, without a trailing slash. */
    public static String baseUrl() {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty()) {
            Context context = BrilaRaApplication.instance;
            if (context != null) {
                base = context.getSharedPreferences("aika_prefs", 0).getString(PREF_KEY, null);
            }
        }
        if (base == null || base.isEmpty()) {
            base = DEFAULT_BASE;
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * Maps a URL as written in the code onto the configured base: "https://backend.example/api/x"
     * becomes base + "/api/x". A URL without a host part is appended to the base as it is.
     */
    public static String url(String codeUrl) {
        int scheme = codeUrl.indexOf("://");
        if (scheme < 0) {
            return baseUrl() + (codeUrl.startsWith("/") ? codeUrl : "/" + codeUrl);
        }
        int path = codeUrl.indexOf('/', scheme + 3);
        return baseUrl() + (path < 0 ? "" : codeUrl.substring(path));
    }
}
