/*
 * Lists push messages for the signed-in user. Guests see a banner and no query is made. For a
 * signed-in user it works out the membership tier as a number and as a lower-case name. It then
 * asks Firestore for the 100 newest documents in push_messages, ordered by created_at. The result
 * goes to PushMessagesLoader together with the uid, the tier, the tier name and the read-state
 * preferences, and any failure goes to ReportFailureListener with mode 3.
 */
package com.brilara.sleeptuning;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;

import app.handlers.ReportFailureListener;

public class MessagesActivity extends BaseActivity {

    // No intent flags: the back action only closes the screen.
    public static final int defaultFlags = 0;

    public SleepHistoryAdapter adapter;
    /**
     * Raw list handed to the adapter, so the same list instance backs the RecyclerView.
     */
    public final ArrayList messages = new ArrayList();

    /**
     * One message row: title, body shown as the subtitle, send time (may be null) and whether it
     * was already read when loaded, which hides the row's marker view.
     */
    public static final class PushMessage {
        /**
         * The title, subtitle and date are final and are set once in the constructor.
         */
        public final String title;
        public final String subtitle;
        public final java.util.Date date;
        public final boolean hideDivider;

        public PushMessage(String title, String subtitle, java.util.Date date, boolean hideDivider) {
            this.title = title;
            this.subtitle = subtitle;
            this.date = date;
            this.hideDivider = hideDivider;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        findViewById(R.id.backButton).setOnClickListener(new ActionClickListener(this, 9));

        RecyclerView recyclerView = findViewById(R.id.messagesRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is bound before loading starts, so the list shows empty until results
        // arrive.
        adapter = new SleepHistoryAdapter(messages);
        recyclerView.setAdapter(adapter);

        FirebaseAuth fAuth = FirebaseAuth.getInstance();
        FirebaseUser user = fAuth.getCurrentUser();
        // Without a user the method returns early, so no query is made and the list stays empty.
        if (user == null) {
            View banner = findViewById(R.id.guestBanner);
            if (banner != null) banner.setVisibility(View.VISIBLE);
            return;
        }
        String uid = user.getUid();
        BillingFlow billing = BillingFlow.getInstance(this);
        // An inactive membership counts as tier 0 whatever billing.tier holds.
        int currentTier = !((MembershipState) billing.membership).isActive() ? 0 : billing.tier;
        BillingFlow tierBilling = BillingFlow.getInstance(this);
        int tierIndex;
        if (!((MembershipState) tierBilling.membership).isActive()) {
            tierIndex = 0;
        } else {
            tierIndex = tierBilling.tier;
        }
        // The tier index maps to a name: 1 gives "registered", 2 "member", 3 "vip", and any other
        // value, 0 included, gives "guest".
        String tierName = (tierIndex != 1 ? tierIndex != 2 ? tierIndex != 3 ? "Guest" : "VIP" : "Member" : "Registered")
                .toLowerCase();

        // These private preferences are passed to the loader, which can use them to tell which
        // messages were already read.
        SharedPreferences readPrefs = getSharedPreferences("aika_msg_read", MODE_PRIVATE);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Sorting newest first before limit(100) means that with more than 100 messages, the
        // oldest are the ones left out.
        db.collection("push_messages")
                .orderBy("created_at", Query.Direction.DESCENDING)
                .limit(100)
                .get()
                .addOnSuccessListener(new PushMessagesLoader(this, uid, currentTier, tierName, readPrefs))
                .addOnFailureListener(new ReportFailureListener(this, 3));
    }
}
