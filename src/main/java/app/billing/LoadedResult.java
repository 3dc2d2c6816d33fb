/*
 * Immutable pair copied from a SessionHolder; either cast throws ClassCastException when the
 * holder's field holds another type.
 */
package app.billing;

import app.common.SessionHolder;

public final class LoadedResult {

    public final Product session;

    public final String label;

    public LoadedResult(SessionHolder sessionInfoHolder) {
		this.session = (Product) sessionInfoHolder.session;
		this.label = (String) sessionInfoHolder.label;
	}

    public final Product getSession() {
        return session;
    }
}
