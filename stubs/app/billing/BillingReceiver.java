// Stand-in for Play Billing's purchases-updated broadcast receiver (internal to billing).
package app.billing;

import android.content.BroadcastReceiver;

public abstract class BillingReceiver extends BroadcastReceiver {
}
