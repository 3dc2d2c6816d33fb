/*
 * Multipurpose wrapper whose kind field picks a role and whose target field holds the object that
 * role works on; methods cast target to the type they expect. Its main role, the shared instance
 * from getInstance, is a per-account profile store in private SharedPreferences. In that role the
 * active uid, GUEST by default, is appended to every per-account key, and the nickname, stored-id,
 * email and avatar setters ignore uids containing GUEST. Account data also goes to Firestore:
 * saveUserToFirestore merges a users document and then indexes the login identifier by hash. Other
 * constructors wrap ContentInfo values and builders, a ViewModelProvider, gesture detectors, emoji
 * helpers, an executor and header pairs. The listener methods forward authentication, billing, BCI
 * and segment events to the activity or manager held in target.
 */
package com.brilara.sleeptuning;

import O1.e2_2;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContentInfo;
import android.view.GestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import valnotix.sdk.core.AppSDK;
import valnotix.sdk.core.interfaces.AuthorityInterface;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Implements the interfaces of several roles at once. A method only works on an instance whose
 * target has the type that method casts to; otherwise the cast throws ClassCastException.
 */
public class UserManager implements N.d_2, N.f_2, O1.d1_2, O.v_2, N.w_2, AuthorityInterface, D0.c_2, BciSubscriber, com.android.billingclient.api.BillingClientStateListener, app.akp.SegmentsCallback {
    /**
     * Shared profile store, created lazily by getInstance; nothing in this class resets it.
     */
    public static UserManager instance;
    // Selects the role of this instance; target holds the object used for that role.
    public int kind;
    public Object target;

    /**
     * Sets only the role; target stays null unless a caller assigns the public field.
     */
    public UserManager(int type) {
        this.kind = type;
    }

    /**
     * Profile-store role (kind 0): every account method below reads and writes this one private
     * preferences file, so all instances built this way see the same data.
     */
    public UserManager(Context context) {
        this.kind = 0;
        java.lang.String prefsName = "aika_core_vault_v3";
        android.content.SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.target = prefs;
    }

    /**
     * Kind 7 wrapper around an accessibility collection item; the heading argument is always
     * false, and only the selected state is passed through.
     */
    public static UserManager obtainCollectionItemInfo(int rowIndex, int rowSpan, int columnIndex, int columnSpan, boolean selected) {
        return new UserManager(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected), 7);
    }

    /**
     * Static error log under the DslAudioEngine tag; it touches no instance state.
     */
    public static void logDslError(String message) {
        Log.e("DslAudioEngine", "DSL \u9519\u8bef: " + message);
    }

    // Indexes the login identifier under the first 32 hex characters of its SHA-256 hash.
    public static void saveIdentifierIndex(com.google.firebase.firestore.FirebaseFirestore db, String uid, String identifier) {
        java.lang.String provider;
        java.lang.String lowerIdentifier;

        // An identifier containing '@' counts as an email. It is lowercased with Locale.ROOT, so
        // the result does not depend on the device language, then trimmed and tagged as the google
        // login method.
        boolean isEmail = identifier != null && !identifier.isEmpty() && identifier.contains("@");
        if (isEmail) {
            java.lang.String lower = identifier.toLowerCase(java.util.Locale.ROOT);
            lowerIdentifier = lower.trim();
            provider = "google";
        } else {
            // Otherwise a leading '+' marks a phone number, which is only trimmed. A null, empty
            // or any other identifier leaves both values null, and the method returns without
            // writing.
            boolean isPhone = identifier != null && !identifier.isEmpty() && identifier.startsWith("+");
            if (isPhone) {
                java.lang.String trimmedPhone = identifier.trim();
                lowerIdentifier = trimmedPhone;
                provider = "phone";
            } else {
                lowerIdentifier = null;
                provider = null;
            }
        }

        boolean checkIdentifier = lowerIdentifier != null && !lowerIdentifier.isEmpty();
        if (checkIdentifier) {
            // Starts empty so that a digest failure leaves a string shorter than 32 characters and
            // the write below is skipped.
            java.lang.String hash = "";
            byte[] digestBytes = null;

            try {
                java.lang.String algorithm = "SHA-256";
                MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
                java.nio.charset.Charset charset = StandardCharsets.UTF_8;
                // The UTF-8 bytes of the normalized identifier are hashed. The same address in
                // different letter case or with surrounding spaces therefore maps to one document.
                byte[] inputBytes = lowerIdentifier.getBytes(charset);
                digestBytes = messageDigest.digest(inputBytes);

                java.lang.StringBuilder hexBuilder = new java.lang.StringBuilder();
                int length = digestBytes.length;
                // Each byte becomes two lowercase hex digits. Formatter treats a negative Byte as
                // unsigned, so -1 gives ff. Every byte adds exactly two characters, 64 for the
                // 32-byte SHA-256 digest.
                for (int i = 0; i < length; i++) {
                    byte b = digestBytes[i];
                    java.lang.String format = "%02x";
                    Object[] formatArgs = new Object[1];
                    Byte boxed = Byte.valueOf(b);
                    formatArgs[0] = boxed;
                    java.lang.String hex = String.format(format, formatArgs);
                    hexBuilder.append(hex);
                }

                hash = hexBuilder.toString();
            } catch (java.lang.Exception e) {
                // The error is logged and the hash reset to empty. The caller gets no error; the
                // index entry is simply not written.
                java.lang.StringBuilder sb = new java.lang.StringBuilder();
                java.lang.String msg = "sha256Hex fail: ";
                sb.append(msg);
                util.ErrorLogger.logExceptionMessage(e, sb, "UserManager");
                hash = "";
            }

            // A successful digest is always 64 characters long, so this check only rejects the
            // failure path. The truncated value becomes the document id.
            boolean isValidHash = hash != null && hash.length() >= 32;
            if (isValidHash) {
                hash = hash.substring(0, 32);

                java.util.HashMap<java.lang.String, java.lang.Object> indexData = new java.util.HashMap<java.lang.String, java.lang.Object>();
                java.lang.String keyUid = "uid";
                indexData.put(keyUid, uid);
                java.lang.String keyIdentifier = "identifier";
                indexData.put(keyIdentifier, lowerIdentifier);
                java.lang.String keyLoginMethod = "login_method";
                indexData.put(keyLoginMethod, provider);
                java.lang.String keyPlatform = "platform";
                indexData.put(keyPlatform, "android");

                java.lang.String keyEmail = "email";
                // The email field gets the normalized identifier for phone logins too, the same
                // value stored under identifier.
                indexData.put(keyEmail, lowerIdentifier);

                // The timestamp is a sentinel that Firestore replaces with the server's time when
                // it applies the write.
                com.google.firebase.firestore.FieldValue serverTimestamp = com.google.firebase.firestore.FieldValue.serverTimestamp();
                java.lang.String keyUpdatedAt = "updated_at";
                indexData.put(keyUpdatedAt, serverTimestamp);

                java.lang.String collection = "aika_uid_index";
                com.google.firebase.firestore.CollectionReference collectionRef = db.collection(collection);
                com.google.firebase.firestore.DocumentReference docRef = collectionRef.document(hash);
                // Merge writes only the listed fields. Other fields already in the document under
                // this hash survive, and a repeat login just refreshes these values.
                com.google.firebase.firestore.SetOptions setOptions = com.google.firebase.firestore.SetOptions.merge();
                com.google.android.gms.tasks.Task<java.lang.Void> setTask = docRef.set(indexData, setOptions);

                // The write is asynchronous: these listeners run later, and the method returns
                // before the outcome is known. The hash and the numeric codes are passed to the
                // listener types as given.
                FirestoreSuccessListener successListener = new FirestoreSuccessListener(hash, 5);
                com.google.android.gms.tasks.Task<java.lang.Void> successTask = setTask.addOnSuccessListener(successListener);
                int errorType = 5;
                LoggingFailureListener failureListener = new LoggingFailureListener(errorType);
                successTask.addOnFailureListener(failureListener);
            }
        }
    }

    /**
     * Lookup order for a non-guest: the nick_ entry for the active uid, then master_nick_sync,
     * then the fixed default. setNickname overwrites master_nick_sync on every save, so it holds
     * the last nickname saved by any account.
     */
    public java.lang.String getNickname() {
        java.lang.String activeUid = this.getActiveUid();
        java.lang.String guestPrefix = "GUEST";
        // Any uid containing GUEST, including the default GUEST and the GUEST_ ids from signOut,
        // reads as Guest without looking at stored values.
        boolean isGuest = activeUid.contains(guestPrefix);
        if (isGuest) {
            java.lang.String guest = "Guest";
            return guest;
        }

        java.lang.String nickKeyPrefix = "nick_";
        java.lang.String nickKey = nickKeyPrefix + activeUid;
        android.content.SharedPreferences prefs = (android.content.SharedPreferences) target;
        String def = "";
        java.lang.String n = prefs.getString(nickKey, def);

        boolean isNickEmpty = n.isEmpty();
        if (isNickEmpty) {
            java.lang.String masterKey = "master_nick_sync";
            String masterDef = "Aika User";
            n = prefs.getString(masterKey, masterDef);
        }

        return n;
    }

    /**
     * Kind 10 returns the wrapped executor. Every other kind treats target as an O1.d2_2 and
     * returns whatever e2_2.a produces for it.
     */
    public Object getPayload() {
        if (this.kind != 10) {
            O1.d2_2 holder = (O1.d2_2) this.target;
            return e2_2.a(holder);
        }
        Executor executor = (Executor) target;
        return executor;
    }

    /**
     * An absent key reads as false, so a fresh install starts signed out.
     */
    public boolean isAuthenticated() {
        android.content.SharedPreferences prefs = (android.content.SharedPreferences) target;
        java.lang.String authKey = "auth_status";
        return prefs.getBoolean(authKey, false);
    }

    /**
     * Clears the auth flag, then switches to a new guest uid, so per-account reads fall back to
     * guest behaviour.
     */
    public void signOut() {
        SharedPreferences prefs = (SharedPreferences) target;
        java.lang.String authKey = "auth_status";
        boolean authenticated = false;
        SharedPreferences.Editor editor = prefs.edit().putBoolean(authKey, authenticated);
        editor.apply();

        // The suffix is the clock in milliseconds modulo 1000, e.g. 12345 gives GUEST_345. Values
        // repeat, so two sign-outs can produce the same guest uid.
        String guestPrefix = "GUEST_";
        long range = 1000L;
        long now = System.currentTimeMillis();
        long suffix = now % range;
        String guestUid = guestPrefix + suffix;
        // The uid contains GUEST, so setActiveUid stores it without creating an AK- id.
        setActiveUid(guestUid);
    }

    /**
     * Hands the stream to the caller and clears target. A second call returns null, and this
     * object no longer refers to the stream.
     */
    public InputStream takeStream() {
        Object current = this.target;
        InputStream is = (InputStream) current;
        target = null;
        return is;
    }

    /**
     * Write-once: the id for the active uid can only be set while it reads as AK-UNKNOWN or empty;
     * an existing id is kept and a warning logged. Unlike setStoredId, it does not skip guest
     * uids.
     */
    public void setUserId(java.lang.String id) {
        java.lang.String currentId = getUserId();
        java.lang.String defaultId = "AK-UNKNOWN";
        // getUserId returns AK-UNKNOWN when no entry exists, so a missing entry and an empty one
        // both count as unset.
        boolean isIdMissing = currentId.equals(defaultId) || currentId.isEmpty();
        if (!isIdMissing) {
            java.lang.String errMsg = "\u26d4 Attempt to change immutable ID denied.";
            Log.w("UserManager", errMsg);
            return;
        }

        android.content.SharedPreferences prefs = (android.content.SharedPreferences) target;
        String idKeyPrefix = "id_";
        String activeUid = this.getActiveUid();
        java.lang.String idKey = idKeyPrefix + activeUid;
        android.content.SharedPreferences.Editor edit = prefs.edit();
        android.content.SharedPreferences.Editor putString = edit.putString(idKey, id);
        putString.apply();
    }

    /**
     * Guests are ignored. The name is written twice: under the per-uid key and under
     * master_nick_sync, which getNickname uses as the fallback for accounts without their own
     * nickname.
     */
    public void setNickname(java.lang.String name) {
        java.lang.String activeUid = getActiveUid();
        java.lang.String guestPrefix = "GUEST";
        boolean isGuest = activeUid.contains(guestPrefix);
        if (isGuest) {
            return;
        }

        android.content.SharedPreferences prefs = (android.content.SharedPreferences) target;
        java.lang.String nickPrefix = "nick_";
        java.lang.String nickKey = nickPrefix + activeUid;
        java.lang.String masterNickKey = "master_nick_sync";

        // Two separate apply calls. apply updates the in-memory values at once and writes to disk
        // in the background, so a getNickname right after sees the new name.
        android.content.SharedPreferences.Editor editor = prefs.edit();
        android.content.SharedPreferences.Editor editor2 = editor.putString(nickKey, name);
        editor2.apply();

        android.content.SharedPreferences.Editor editor3 = prefs.edit();
        android.content.SharedPreferences.Editor editor4 = editor3.putString(masterNickKey, name);
        editor4.apply();
    }

    /**
     * Overwrites the id for the active uid unconditionally, unlike the write-once setUserId, but
     * ignores an empty id and guest uids. A null id throws NullPointerException at the isEmpty
     * call.
     */
    public void setStoredId(java.lang.String id) {
        boolean isIdEmpty = id.isEmpty();
        if (isIdEmpty) {
            return;
        }

        java.lang.String activeUid = getActiveUid();
        java.lang.String guestPrefix = "GUEST";
        boolean isGuest = activeUid.contains(guestPrefix);
        if (isGuest) {
            return;
        }

        android.content.SharedPreferences prefs = (android.content.SharedPreferences) target;
        java.lang.String idKeyPrefix = "id_";
        java.lang.String idKey = idKeyPrefix + activeUid;
        android.content.SharedPreferences.Editor editor = prefs.edit();
        android.content.SharedPreferences.Editor putString = editor.putString(idKey, id);
        putString.apply();

        activeUid.substring(0, Math.min(6, activeUid.length()));
    }

    /**
     * Stores the email under email_ plus the active uid; a null email or a guest uid is ignored.
     */
    public void setEmail(java.lang.String email) {
        java.lang.String activeUid = getActiveUid();
        java.lang.String guestPrefix = "GUEST";
        boolean isGuest = activeUid.contains(guestPrefix);
        boolean isEmailNull = email == null;

        if (isGuest || isEmailNull) {
            return;
        }

        android.content.SharedPreferences prefs = (android.content.SharedPreferences) target;
        java.lang.String emailKeyPrefix = "email_";
        String activeUidFinal = this.getActiveUid();
        java.lang.String emailKey = emailKeyPrefix + activeUidFinal;

        android.content.SharedPreferences.Editor editor = prefs.edit();
        android.content.SharedPreferences.Editor putString = editor.putString(emailKey, email);
        putString.apply();
    }

    /**
     * Returns AK-UNKNOWN when the active uid has no stored id, which setUserId treats as unset.
     */
    public java.lang.String getUserId() {
        java.lang.String idKeyPrefix = "id_";
        String activeUid = this.getActiveUid();
        java.lang.String idKey = idKeyPrefix + activeUid;

        android.content.SharedPreferences prefs = (android.content.SharedPreferences) target;
        String defaultId = "AK-UNKNOWN";
        java.lang.String userId = prefs.getString(idKey, defaultId);

        return userId;
    }

    /**
     * Guests are ignored. Like setNickname, it writes the per-uid key plus a master_avatar_sync
     * copy that getAvatarUri falls back to.
     */
    public void setAvatarUri(java.lang.String uri) {
        java.lang.String activeUid = getActiveUid();
        java.lang.String guestPrefix = "GUEST";
        boolean isGuest = activeUid.contains(guestPrefix);
        if (isGuest) {
            return;
        }

        android.content.SharedPreferences prefs = (android.content.SharedPreferences) target;
        java.lang.String avatarKeyPrefix = "avt_uri_";
        java.lang.String avatarKey = avatarKeyPrefix + activeUid;
        java.lang.String masterAvatarKey = "master_avatar_sync";

        android.content.SharedPreferences.Editor editor = prefs.edit();
        android.content.SharedPreferences.Editor putString = editor.putString(avatarKey, uri);
        putString.apply();

        android.content.SharedPreferences.Editor editor2 = prefs.edit();
        android.content.SharedPreferences.Editor putString2 = editor2.putString(masterAvatarKey, uri);
        putString2.apply();
    }

    /**
     * Reads the per-uid avatar, then the last avatar saved by any account, and returns an empty
     * string when neither exists. Guests never get a per-uid entry, so they receive the last saved
     * avatar.
     */
    public java.lang.String getAvatarUri() {
        java.lang.String avatarKeyPrefix = "avt_uri_";
        String activeUid = this.getActiveUid();
        java.lang.String avatarKey = SleepUtils.concatStrings(avatarKeyPrefix, activeUid);

        android.content.SharedPreferences prefs = (android.content.SharedPreferences) target;
        java.lang.String def = "";
        java.lang.String uri = prefs.getString(avatarKey, def);

        boolean isEmpty = uri.isEmpty();
        if (isEmpty) {
            java.lang.String masterKey = "master_avatar_sync";
            java.lang.String masterDef = "";
            uri = prefs.getString(masterKey, masterDef);
        }

        return uri;
    }

    /**
     * Every per-account key is this value appended to a prefix. With nothing stored the result is
     * GUEST, so a fresh install counts as a guest.
     */
    public java.lang.String getActiveUid() {
        android.content.SharedPreferences prefs = (android.content.SharedPreferences) target;
        java.lang.String uidKey = "active_uid";
        String defaultUid = "GUEST";
        java.lang.String uid = prefs.getString(uidKey, defaultUid);

        return uid;
    }

    /**
     * Switches the account. For a non-guest uid that has no id_ entry yet, it also derives an AK-
     * id; an existing id is never replaced here.
     */
    public void setActiveUid(java.lang.String uid) {
        android.content.SharedPreferences prefs = (android.content.SharedPreferences) target;
        java.lang.String uidKey = "active_uid";

        android.content.SharedPreferences.Editor editor = prefs.edit();
        android.content.SharedPreferences.Editor putString = editor.putString(uidKey, uid);
        putString.apply();

        java.lang.String guestPrefix = "GUEST";
        boolean isGuest = uid.contains(guestPrefix);
        if (!isGuest) {
            java.lang.String idKeyPrefix = "id_";
            java.lang.String idKey = idKeyPrefix + uid;
            boolean hasId = prefs.contains(idKey);
            if (!hasId) {
                // With more than six characters, the id is AK- plus the uid's last six characters
                // uppercased, e.g. abc123xyz gives AK-123XYZ.
                boolean isShort = uid.length() > 6;
                java.lang.StringBuilder sb = new java.lang.StringBuilder();
                java.lang.String prefix = "AK-";
                sb.append(prefix);

                if (isShort) {
                    int lengthMinus6 = uid.length() - 6;
                    java.lang.String last6 = uid.substring(lengthMinus6);
                    java.lang.String last6Upper = last6.toUpperCase();
                    sb.append(last6Upper);
                } else {
                    // Shorter uids get the millisecond clock modulo 100000 instead, with no zero
                    // padding, e.g. 1234567 gives AK-34567 and 1200042 gives AK-42.
                    int tail = 100000;
                    long timeMod = System.currentTimeMillis() % tail;
                    sb.append(timeMod);
                }

                java.lang.String newId = sb.toString();
                android.content.SharedPreferences.Editor editor2 = prefs.edit();
                android.content.SharedPreferences.Editor putString2 = editor2.putString(idKey, newId);
                putString2.apply();
            }
        }
    }

    /**
     * Handles no accessibility action: it always reports false, and both getFallback variants
     * below always return null.
     */
    public boolean handleCommand(int id, int action, android.os.Bundle arguments) {
        return false;
    }

    public O.j_2 getFallback(int id) {
        return null;
    }

    public O.j_2 getFallbackAlt(int id) {
        return null;
    }

    /**
     * Passes the owner's own D field and the given state to owner.X.e; target must be an O1.W0_2.
     */
    public void applyState(boolean state) {
        O1.W0_2 owner = (O1.W0_2) target;
        owner.X.e(owner.D, state);
    }

    @Override
    public void g() {}

    /**
     * Builds a path of the form /name or /name?query and dispatches it with the request. With a
     * body, the manager's q flag is set and B1.e_2.c.c turns the body into the query text, e.g.
     * name x and converted body p give /x?p.
     */
    public void sendRequest(M1.f0_2 request, byte[] body) {
        W1.b_2.c();
        try {
            java.lang.StringBuilder urlBuilder = new java.lang.StringBuilder();
            String slash1 = "/";
            urlBuilder.append(slash1);

            P1.k_2 manager = (P1.k_2) target;
            String connectionB = manager.j.b;
            urlBuilder.append(connectionB);

            String finalUrl = urlBuilder.toString();

            if (body != null) {
                P1.k_2 managerAlt = (P1.k_2) target;
                managerAlt.q = true;

                urlBuilder.append("?");
                String params = B1.e_2.c.c(body);
                urlBuilder.append(params);

                finalUrl = urlBuilder.toString();
            }

            P1.k_2 manager2 = (P1.k_2) target;

            // The dispatch runs while holding the monitor of manager2.n.w, so it cannot interleave
            // with other code synchronized on that object.
            synchronized (manager2.n.w) {
                P1.j_2.j(manager2.n, request, finalUrl);
            }

        } catch (Throwable e) {
            // The failure path makes the same trailing call as the normal path, attaches any error
            // from it as suppressed, and rethrows the original throwable.
            try {
                W1.b_2.a.getClass();
            } catch (Throwable suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }

        W1.b_2.a.getClass();
    }

    @Override
    public String toString() {
        switch (this.kind) {
            // Kind 4 shows the platform ContentInfo's own text inside ContentInfoCompat{...}.
            case 4:
                StringBuilder roomBuilder = new StringBuilder();
                String openBrace = "ContentInfoCompat{";
                roomBuilder.append(openBrace);

                ContentInfo contentInfo = (ContentInfo) target;
                roomBuilder.append(contentInfo);

                String closeBrace = "}";
                roomBuilder.append(closeBrace);

                String result = roomBuilder.toString();
                return result;

            // Kind 17 prints the header pairs one per line, e.g. [Host, a, Accept, b] gives "Host:
            // a" and "Accept: b", each followed by a newline.
            case 17:
                String[] mappings = (String[]) target;
                StringBuilder httpBuilder = new StringBuilder();

                // Integer division drops an unpaired last element: five entries print two lines.
                int pairCount = mappings.length / 2;
                for (int i = 0; i < pairCount; i++) {
                    int keyIndex = i * 2;

                    int size = mappings.length;
                    String key = (keyIndex < 0 || keyIndex >= size) ? null : mappings[keyIndex];
                    httpBuilder.append(key);

                    String colon = ": ";
                    httpBuilder.append(colon);

                    String value = null;
                    int valueIndex = keyIndex + 1;
                    if (valueIndex >= 0 && valueIndex < mappings.length) {
                        value = mappings[valueIndex];
                    }
                    httpBuilder.append(value);

                    String newLine = "\n";
                    httpBuilder.append(newLine);
                }

                return httpBuilder.toString();

            // Other kinds fall back to Object's class-name-and-hash text.
            default:
                return super.toString();
        }
    }

    /**
     * Kind 25 routes segments to AkpSleepActivity's engine in its engine type. Every other kind
     * assumes NightOwlSleepActivity and always uses type 2; onComplete follows the same split.
     */
    @Override
    public void onSegments(epoch.Segment[] segments) {
        switch (this.kind) {
            case 25: {
                AkpSleepActivity activity = (AkpSleepActivity) target;
                activity.engine.updateSegments(activity.engineType, segments);
                return;
            }
            default:
                ((NightOwlSleepActivity) target).sessionEngine.updateSegments(2, segments);
                return;
        }
    }

    @Override
    public void onComplete() {
        switch (this.kind) {
            case 25: {
                AkpSleepActivity activity = (AkpSleepActivity) target;
                activity.engine.finishSegments(activity.engineType);
                return;
            }
            default:
                ((NightOwlSleepActivity) target).sessionEngine.finishSegments(2);
                return;
        }
    }

    @Override
    public void d(int value) {}

    /**
     * Kind 3 methods q, l and setExtras configure the ContentInfo.Builder in target before build
     * is called.
     */
    @Override
    public void q(int flags) {
        Object builder = this.target;
        ((ContentInfo.Builder) builder).setFlags(flags);
    }

    /**
     * b, i, m and k read the wrapped ContentInfo and need a kind 4 instance.
     */
    @Override
    public ClipData b() {
        return ((ContentInfo) target).getClip();
    }

    @Override
    public int i() {
        return ((ContentInfo) target).getFlags();
    }

    /**
     * Freezes the builder's current settings into a ContentInfo and returns it wrapped in a new
     * kind 4 instance inside N.g_2; this instance's builder is not cleared.
     */
    @Override
    public N.g_2 build() {
        ContentInfo.Builder builder = (ContentInfo.Builder) target;
        ContentInfo contentInfo = builder.build();
        UserManager impl = new UserManager(contentInfo);
        N.g_2 info = new N.g_2(impl);

        return info;
    }

    @Override
    public void l(Uri u) {
        ((ContentInfo.Builder) target).setLinkUri(u);
    }

    @Override
    public int m() {
        return ((ContentInfo) target).getSource();
    }

    @Override
    public ContentInfo k() {
        return (ContentInfo) target;
    }

    @Override
    public void setExtras(Bundle data) {
        ((ContentInfo.Builder) target).setExtras(data);
    }

    /**
     * Each BCI callback runs on BciIntroActivity's UI thread: runOnUiThread runs it at once when
     * already on that thread and posts it otherwise. The message travels with a SwitchRunnable of
     * kind 9.
     */
    @Override
    public void onMessage(String message) {
        app.handlers.SwitchRunnable task = new app.handlers.SwitchRunnable(9, this, message);
        ((BciIntroActivity) target).runOnUiThread(task);
    }

    /**
     * onFinished and onReady differ only in the IntroActionRunnable kind, 1 and 0.
     */
    @Override
    public void onFinished() {
        IntroActionRunnable task = new IntroActionRunnable(this, 1);
        ((BciIntroActivity) target).runOnUiThread(task);
    }

    @Override
    public void onReady() {
        IntroActionRunnable task = new IntroActionRunnable(this, 0);
        ((BciIntroActivity) target).runOnUiThread(task);
    }

    /**
     * Only a zero result code refreshes membership state and re-queries purchases; any other code
     * just logs the result's debug message.
     */
    @Override
    public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
        if (result.getResponseCode() == 0) {
            MembershipManager manager = (MembershipManager) target;
            manager.refreshState();
            manager.queryPurchases(null);
        } else {
            Log.w("MembershipManager", "Billing Client \u8fde\u63a5\u5931\u8d25: " + result.getDebugMessage());
        }
    }

    /**
     * Only logs; nothing in this method reconnects.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.w("MembershipManager", "Billing \u670d\u52a1\u65ad\u5f00\uff0c\u7a0d\u540e\u91cd\u8fde");
    }

    /**
     * Only logs. In this class, SDK initialization is attempted only in onAuthSuccess.
     */
    @Override
    public void onAuthFailure(String message) {
        Log.e("Aika_Core_App", "Auth failed: " + message + "\uff0cSDK \u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
    }

    /**
     * A false result or an exception from initSDK is only logged, so this callback returns
     * normally either way.
     */
    @Override
    public void onAuthSuccess(List list) {
        BrilaRaApplication application = (BrilaRaApplication) target;
        try {
            if (!AppSDK.getInstance().initSDK(application)) {
                Log.e("Aika_Core_App", "SDK Core physical ignition failed.");
            }
        } catch (Exception e) {
            Log.e("Aika_Core_App", "Critical ignition crash", e);
        }
    }

    /**
     * Each call replaces the dialog's callback with one built from dialog.i and these insets,
     * applies it to the dialog window through e, and registers it. The insets are returned
     * unchanged, so nothing is consumed here.
     */
    @Override
    public N.E0_2 p(View view, N.E0_2 insets) {
        c1.k_2 dialog = (c1.k_2) target;
        c1.j_2 previousCallback = dialog.m;
        // Removing the old callback first leaves only the one for the newest insets attached; on
        // the first call there is none.
        if (previousCallback != null) {
            dialog.e.removeBottomSheetCallback(previousCallback);
        }
        (dialog.m = new c1.j_2(dialog.i, insets)).e(dialog.getWindow());
        BottomSheetBehavior behavior = dialog.e;
        c1.j_2 callback = dialog.m;
        // addBottomSheetCallback adds the callback only when it is not registered yet.
        behavior.addBottomSheetCallback(callback);
        return insets;
    }

    /**
     * Merges a users/{uid} document holding the non-empty profile fields and a server login time,
     * then indexes the email argument by hash. A null or guest uid is skipped entirely.
     */
    public static void saveUserToFirestore(java.lang.String uid, java.lang.String email, java.lang.String displayName, java.lang.String authorityId) {
        String guestPrefix = "GUEST";

        boolean isUidNull = uid == null;
        boolean isGuest = !isUidNull && uid.contains(guestPrefix);
        boolean skip = isUidNull || isGuest;

        if (skip) {
            return;
        }

        com.google.firebase.firestore.FirebaseFirestore db = com.google.firebase.firestore.FirebaseFirestore.getInstance();

        java.util.HashMap<java.lang.String, java.lang.Object> data = new java.util.HashMap<java.lang.String, java.lang.Object>();

        String uidKey = "uid";
        data.put(uidKey, uid);

        // Null or empty values are left out rather than written as null, and merge keeps whatever
        // the document already holds for them.
        boolean hasEmail = email != null && !email.isEmpty();
        if (hasEmail) {
            String emailKey = "email";
            data.put(emailKey, email);
        }

        boolean hasName = displayName != null && !displayName.isEmpty();
        if (hasName) {
            String nameKey = "name";
            data.put(nameKey, displayName);
        }

        boolean hasAuthId = authorityId != null && !authorityId.isEmpty();
        if (hasAuthId) {
            String authKey = "aika_id";
            data.put(authKey, authorityId);
        }

        com.google.firebase.firestore.FieldValue ts = com.google.firebase.firestore.FieldValue.serverTimestamp();
        String tsKey = "last_login_at";
        data.put(tsKey, ts);

        String collection = "users";
        com.google.firebase.firestore.CollectionReference col = db.collection(collection);
        com.google.firebase.firestore.DocumentReference docRef = col.document(uid);
        com.google.firebase.firestore.SetOptions opts = com.google.firebase.firestore.SetOptions.merge();
        com.google.android.gms.tasks.Task<java.lang.Void> task = docRef.set(data, opts);

        // Both writes are asynchronous and independent: the index write starts without waiting for
        // this one to succeed.
        TaskSuccessListener successListener = new TaskSuccessListener(2);
        com.google.android.gms.tasks.Task<java.lang.Void> task2 = task.addOnSuccessListener(successListener);

        LoggingFailureListener failureListener = new LoggingFailureListener(6);
        task2.addOnFailureListener(failureListener);

        // Only the email argument is indexed here, so a phone login is indexed only if this value
        // starts with '+'.
        saveIdentifierIndex(db, uid, email);
    }

    private final void noop(Object target) {}

    /**
     * synchronized, so concurrent first calls build a single instance. The application context
     * keeps the long-lived singleton from holding a caller's activity. Later calls ignore their
     * context argument.
     */
    public static synchronized UserManager getInstance(Context context) {
        if (UserManager.instance == null) {
            android.content.Context applicationContext = context.getApplicationContext();
            UserManager secondary = new UserManager(applicationContext);
            UserManager.instance = secondary;
        }

        return UserManager.instance;
    }

    /**
     * Dismisses the view at once, without animation. After the behavior agrees, the view is pushed
     * one width sideways, made invisible and reported to the behavior's listener; true reports the
     * action as handled.
     */
    @Override
    public boolean c(View view) {
        SwipeDismissBehavior behavior = (SwipeDismissBehavior) target;

        boolean canSwipe = behavior.canSwipeDismissView(view);
        if (!canSwipe) {
            return false;
        }

        boolean isRtl = androidx.core.view.ViewCompat.getLayoutDirection(view) == 1;

        // The behavior does not expose its swipe direction, so its default, any direction, is used.
        int dir = SwipeDismissBehavior.SWIPE_DIRECTION_ANY;
        // SWIPE_DIRECTION_ANY is neither 0 nor 1, so both tests are false whatever the layout
        // direction and the view always moves right; a 300-pixel-wide view is offset by +300.
        boolean startToEndRtl = dir == 0 && isRtl;
        boolean endToStartLtr = dir == 1 && !isRtl;

        // Slide the view off screen in the dismiss direction.
        boolean flag = startToEndRtl || endToStartLtr;
        int width;
        if (flag) {
            width = -view.getWidth();
        } else {
            width = view.getWidth();
        }

        view.offsetLeftAndRight(width);

        view.setAlpha(0.0F);

        // The listener is optional; with none set, the view is still moved and hidden.
        SwipeDismissBehavior.OnDismissListener listener = behavior.getListener();
        if (listener != null) {
            listener.onDismiss(view);
        }

        return true;
    }

    /**
     * Derives an AK- id from the identifier by the same rule as setActiveUid and stores it and the
     * profile locally for the active uid. It then writes the profile to Firestore under the
     * identifier and signals the callback.
     */
    public void createAccount(java.lang.String identifier, java.lang.String email, java.lang.String nickname, callbacks.UserQueryCallback callback) {
        String prefix = "AK-";
        java.lang.StringBuilder sb = new java.lang.StringBuilder();
        sb.append(prefix);

        // e.g. uid-abcdef123 gives AK-DEF123; identifiers of six characters or fewer get the clock
        // modulo 100000 instead.
        boolean isLong = identifier.length() > 6;
        if (isLong) {
            int lengthMinus6 = identifier.length() - 6;
            java.lang.String last6 = identifier.substring(lengthMinus6);
            java.lang.String last6Upper = last6.toUpperCase();
            sb.append(last6Upper);
        } else {
            int tail = 100000;
            long timeMod = System.currentTimeMillis() % tail;
            sb.append(timeMod);
        }

        java.lang.String authorityId = sb.toString();

        // setUserId keeps an id that already exists for the active uid, so this call only fills an
        // unset one.
        setUserId(authorityId);

        boolean hasNickname = nickname != null;
        if (hasNickname) {
            setNickname(nickname);
        }

        boolean hasEmail = email != null;
        if (hasEmail) {
            setEmail(email);
        }

        // callback.c runs right after the Firestore write is started, before its outcome is known.
        saveUserToFirestore(identifier, email, nickname, authorityId);

        callback.c();
    }

    /**
     * Kind 17: copies the writer's header list into an array of alternating names and values,
     * which toString reads.
     */
    public UserManager(I0.n writer) {
        this.kind = 17;

        java.util.ArrayList headers = writer.b;
        java.lang.String[] array = new java.lang.String[headers.size()];

        java.lang.String[] result = (java.lang.String[]) headers.toArray(array);

        Object target = (Object) result;
        this.target = target;
    }

    /**
     * Kind 6 builds a nested kind 5 instance that holds the GestureDetector; any other kind holds
     * the detector directly.
     */
    public UserManager(Context context, GestureDetector.OnGestureListener listener, int i) {
        this.kind = i;
        if (i == 6) {
            UserManager inner = new UserManager(context, listener, 5);
            this.target = inner;
        } else {
            GestureDetector detector = new GestureDetector(context, listener, null);
            Object target = (Object) detector;
            this.target = target;
        }
    }

    /**
     * Kind 4: getClass on the argument throws NullPointerException for null before anything is
     * stored.
     */
    public UserManager(ContentInfo contentInfo) {
        this.kind = 4;
        contentInfo.getClass();
        this.target = (ContentInfo) contentInfo;
    }

    /**
     * Kind 3: starts a ContentInfo.Builder from the clip and source; build finishes it.
     */
    public UserManager(ClipData clip, int source) {
        this.kind = 3;
        Object builder = new ContentInfo.Builder(clip, source);
        Object target = (Object) builder;
        this.target = target;
    }

    /**
     * General form for roles whose target is supplied ready-made, such as kind 7 from
     * obtainCollectionItemInfo.
     */
    public UserManager(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 16 wrapper around an InputContentInfoCompat built from the content URI, description and
     * link URI.
     */
    public UserManager(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.kind = 16;
        if (Build.VERSION.SDK_INT >= 25) {
            this.target = new androidx.core.view.inputmethod.InputContentInfoCompat(contentUri, description, linkUri);
        } else {
            this.target = new androidx.core.view.inputmethod.InputContentInfoCompat(contentUri, description, linkUri);
        }
    }

    /**
     * Kind 8: picks O.l_2 from API 26 (Android 8.0) on and O.k_2 before it, each given this
     * instance.
     */
    public UserManager() {
        this.kind = 8;

        int apiLevel = Build.VERSION.SDK_INT;
        int oreoLevel = Build.VERSION_CODES.O;

        boolean isOreoOrHigher = apiLevel >= oreoLevel;

        if (isOreoOrHigher) {
            O.l_2 oreoImpl = new O.l_2(this);
            this.target = oreoImpl;
        } else {
            O.k_2 legacyImpl = new O.k_2(this);
            this.target = legacyImpl;
        }
    }

    /**
     * Kind 10: a null executor is rejected with a NullPointerException whose message is object;
     * getPayload returns the executor.
     */
    public UserManager(Executor executor) {
        this.kind = 10;
        java.util.Objects.requireNonNull(executor, "object");

        this.target = executor;
    }

    /**
     * Uses the empty creation extras.
     */
    public UserManager(androidx.lifecycle.ViewModelStore store, androidx.lifecycle.ViewModelProvider.Factory factory) {
        this(store, factory, androidx.lifecycle.viewmodel.CreationExtras.Empty.INSTANCE);
    }

    /**
     * Kind 22: all three arguments are null-checked before the ViewModelProvider that
     * createViewModel delegates to is built.
     */
    public UserManager(androidx.lifecycle.ViewModelStore store, androidx.lifecycle.ViewModelProvider.Factory factory, androidx.lifecycle.viewmodel.CreationExtras extras) {
        this.kind = 22;

        java.util.Objects.requireNonNull(store, "store");
        java.util.Objects.requireNonNull(factory, "factory");
        java.util.Objects.requireNonNull(extras, "defaultCreationExtras");

        androidx.lifecycle.ViewModelProvider provider = new androidx.lifecycle.ViewModelProvider(store, factory, extras);
        Object target = (Object) provider;

        this.target = target;
    }

    /**
     * Kinds 18 and 19 hold emoji helpers for an EditText and a TextView respectively.
     */
    public UserManager(EditText edit) {
        this.kind = 18;
        androidx.emoji2.viewsintegration.EmojiEditTextHelper helper = new androidx.emoji2.viewsintegration.EmojiEditTextHelper(edit);
        Object target = (Object) helper;
        this.target = target;
    }

    public UserManager(TextView text) {
        this.kind = 19;
        androidx.emoji2.viewsintegration.EmojiTextViewHelper attacher = new androidx.emoji2.viewsintegration.EmojiTextViewHelper(text);
        Object target = (Object) attacher;
        this.target = target;
    }

    /**
     * For kind 10 the call is ignored; otherwise the payload goes to e2_2.b with target as the
     * O1.d2_2 holder.
     */
    public void setPayload(Object payload) {
        if (this.kind != 10) {
            O1.d2_2 holder = (O1.d2_2) this.target;
            e2_2.b(holder, payload);
        }
    }

    // Duplicates mono samples to stereo and mixes in a near-ultrasonic tone whose frequency follows one bit per second.
    public void mixSineTone(short[] pcmBuffer, int readSize) {
        // Returns without writing and without advancing the sample counter d when flag f is set or
        // the output e is null.
        if (((A0.c_2) target).f || ((A0.c_2) target).e == null) {
            return;
        }

        // Output is interleaved stereo, two shorts per input sample; pcmBuffer must hold at least
        // readSize samples.
        int doubleSize = readSize * 2;
        short[] mixedBuffer = new short[doubleSize];

        for (int i = 0; i < readSize; i++) {
            int index = i * 2;
            short sample = pcmBuffer[i];
            mixedBuffer[index] = sample;
            int index2 = index + 1;
            short sample2 = pcmBuffer[i];
            mixedBuffer[index2] = sample2;
        }

        // d counts mono samples written so far. Dividing by 44100 gives whole seconds, and the bit
        // index wraps every 32 seconds: d = 100000 is second 2 and reads bit 2, and d = 1500000 is
        // second 34, also bit 2.
        long pts = ((A0.c_2) target).d;
        long sampleRate = 44100L;
        long segmentDiv = pts / sampleRate;
        int bandIdx = (int) segmentDiv % 32;

        int bitState = ((A0.c_2) target).b[bandIdx];
        // A zero bit selects 18500 Hz and any other value 19200 Hz. The frequency holds for the
        // whole buffer, even one that crosses a second boundary.
        float freq = bitState == 0 ? 18500.0F : 19200.0F;
        float gain = -3.0F;
        // 10 to the power -3 is 0.001, so the tone peaks at 32767 × 0.001, about 32 after
        // truncation to int.
        double linear = Math.pow(10.0F, gain);
        float targetGainF = (float) linear;

        double twoPi = 6.283185307179586D;
        // Phase step per sample at 44100 Hz: about 2.636 rad for 18500 Hz and 2.736 rad for 19200
        // Hz.
        double angularVel = twoPi * freq / 44100.0;

        int monoSamples = doubleSize / 2;
        // Runs readSize times, once per stereo pair, and adds the same tone value to both
        // channels.
        for (int i = 0; i < monoSamples; i++) {
            // Phase c lives in target and carries over between calls, so consecutive buffers
            // continue the wave without a jump, even when the frequency changes.
            double sine = Math.sin(((A0.c_2) target).c += angularVel);
            float magScale = 32767.0F * targetGainF;
            int mixVal = (int) (sine * magScale);
            short finalVal = (short) mixVal;

            int leftIdx = i * 2;
            short leftOrig = mixedBuffer[leftIdx];
            int leftMixed = leftOrig + finalVal;

            int maxS16 = 32767;
            // Clamping to the 16-bit range keeps a loud sample plus the tone from wrapping around:
            // 32760 + 20 becomes 32767, not a large negative value.
            int leftClamp = Math.min(maxS16, leftMixed);
            int minS16 = -32768;
            int leftFinal = Math.max(minS16, leftClamp);
            mixedBuffer[leftIdx] = (short) leftFinal;

            int rightIdx = leftIdx + 1;
            short rightOrig = mixedBuffer[rightIdx];
            int rightMixed = rightOrig + finalVal;

            int rightClamp = Math.min(maxS16, rightMixed);
            int rightFinal = Math.max(minS16, rightClamp);
            mixedBuffer[rightIdx] = (short) rightFinal;
        }

        // After the loop, the stored phase is reduced by 2π once, which leaves every sine value
        // unchanged. The stereo buffer of 2 × readSize shorts is then written to e, and d advances
        // by readSize mono samples, the count the bit index above divides by 44100.
        double currentPhase = ((A0.c_2) target).c;
        double threshold = twoPi;
        if (currentPhase > threshold) {
            ((A0.c_2) target).c = currentPhase - threshold;
        }

        ((A0.c_2) target).e.write(mixedBuffer, 0, doubleSize);
        ((A0.c_2) target).d = ((A0.c_2) target).d + (long) readSize;
    }

    /**
     * Builds the key ViewModelProvider uses by default: the prefix plus the class's Kotlin
     * qualified name. The same class therefore always maps to the same stored instance in the
     * wrapped kind 22 provider.
     */
    public androidx.lifecycle.ViewModel createViewModel(Class clazz) {
        Class jClass = clazz;

        String name = null;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jClass, "jClass");
        boolean isAnonymous = jClass.isAnonymousClass();
        boolean isLocal = jClass.isLocalClass();
        boolean canonicalNull = isAnonymous || isLocal;

        // Anonymous and local classes have no qualified name, so name stays null and the exception
        // below is thrown.
        if (canonicalNull) {
            name = null;
        } else {
            boolean isArray = jClass.isArray();
            // Kotlin's names for Java classes (java.lang.String is kotlin.String, int is kotlin.Int),
            // as KClass.qualifiedName gives them.
            kotlin.jvm.internal.ClassReference.Companion names = kotlin.jvm.internal.ClassReference.Companion;
            // A primitive component type maps to its Kotlin name with "Array" appended; any other
            // array is named "kotlin.Array".
            if (isArray) {
                // e.g. int[] gives kotlin.IntArray, while String[] gives kotlin.Array.
                Class compType = jClass.getComponentType();
                boolean isPrim = compType.isPrimitive();
                if (isPrim) {
                    String primName = compType.getName();
                    String mapped = names.getClassQualifiedName(compType);
                    if (mapped != null) {
                        String arrayName = mapped.concat("Array");
                        name = arrayName;
                    }
                }
                boolean useFallback = name == null;
                if (useFallback) {
                    name = "kotlin.Array";
                }
            } else {
                // If the lookup gives null, the Java canonical name is used, which writes a nested
                // class as Outer.Inner with a dot.
                String className = jClass.getName();
                name = names.getClassQualifiedName(jClass);
                boolean needCanon = name == null;
                if (needCanon) {
                    name = jClass.getCanonicalName();
                }
            }
        }

        if (name == null) {
            String errorMsg = "Local and anonymous classes can not be ViewModels";
            IllegalArgumentException e = new IllegalArgumentException(errorMsg);
            throw e;
        }

        String keyPrefix = "androidx.lifecycle.ViewModelProvider.DefaultKey:";
        String key = keyPrefix.concat(name);
        androidx.lifecycle.ViewModelProvider delegate = (androidx.lifecycle.ViewModelProvider) target;

        // get returns the ViewModel already stored under this key, or creates one with the factory
        // and extras and stores it.
        androidx.lifecycle.ViewModel result = delegate.get(key, clazz);
        return result;
    }
}
