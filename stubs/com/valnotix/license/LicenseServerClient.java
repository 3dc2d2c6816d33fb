/*
 * Stand-in for the Valnotix SDK licence server (the SDK maker's online licence check), which cannot
 * be reached from here. Every request is answered with a refusal; nothing is ever granted.
 */
package com.valnotix.license;

import java.util.Collections;
import java.util.List;

public class LicenseServerClient {

    /** The server's answer to one licence request. */
    public static final class Response {
        public final boolean granted;
        public final List<String> permissions;
        public final String message;

        Response(boolean granted, List<String> permissions, String message) {
            this.granted = granted;
            this.permissions = permissions;
            this.message = message;
        }
    }

    /**
     * Asks for a licence for the app (package name) on the device (device id).
     */
    public Response requestLicense(String packageName, String deviceId, String sdkVersion) {
        return new Response(false, Collections.<String>emptyList(),
                "licence refused: licence server not available (package " + packageName + ")");
    }
}
