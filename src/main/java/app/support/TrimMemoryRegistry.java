/*
 * Contract for adding and removing TrimMemoryListener callbacks.
 */
package app.support;

import app.util.TrimMemoryListener;

public interface TrimMemoryRegistry {
    void addOnTrimMemoryListener(TrimMemoryListener listener);

    void removeOnTrimMemoryListener(TrimMemoryListener listener);
}
