/*
 * Declares two shared QueryWrapper constants, NONE and PENDING, built with the same second
 * argument.
 */
package app.flow;

import app.billing.QueryWrapper;

public abstract class SyncStatus {
    public static final QueryWrapper NONE = new QueryWrapper("NONE", 2);
    public static final QueryWrapper PENDING = new QueryWrapper("PENDING", 2);
}
