/*
 * Holds one shared QueryWrapper constant, built from "NULL" and 2.
 */
package app.state;

import app.billing.QueryWrapper;

public abstract class StateConstants {
    public static final QueryWrapper NULL_STATE = new QueryWrapper("NULL", 2);
}
