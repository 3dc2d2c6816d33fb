/*
 * Writes one sleep diary entry to Firestore under the signed-in user's sleep_diary collection,
 * keyed by the entry's date. Without a signed-in user it returns without saving or notifying
 * anyone.
 */
package app.torvebex.ui;

import android.content.Context;

import com.brilara.sleeptuning.SwitchingSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public abstract class SleepDiaryRepository {
    public static void saveSleepDiary(Context context, DiaryEntry entry) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            return;
        }
        String dateStr = entry.dateStr;
        String resolvedDate;
        // A null or empty date becomes today in yyyy-MM-dd under the default locale. The entry is
        // updated in place, so the caller's entry carries the date and timestamp that were stored.
        if (dateStr != null && !dateStr.isEmpty()) {
            resolvedDate = entry.dateStr;
        } else {
            resolvedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        }
        entry.dateStr = resolvedDate;
        entry.recordedAt = Timestamp.now();
        // The stored keys differ from the entry's field names, and the pairing below defines the
        // document, so change both sides together.
        HashMap map = new HashMap();
        map.put("dateStr", resolvedDate);
        map.put("period", entry.notes);
        map.put("timeToBed", entry.bedTime);
        map.put("timeFellAsleep", entry.onsetTime);
        map.put("timeOutOfBed", entry.wakeTime);
        map.put("nightAwakenings", entry.moduleWeek);
        map.put("wakeAfterSleepOnsetMin", entry.wakeCount);
        map.put("sleepQuality", entry.rating);
        map.put("caffeineLate", entry.completed);
        map.put("alcoholLate", entry.synced);
        map.put("filledAt", entry.recordedAt);
        map.put("sleepEfficiency", entry.efficiencyPercent());
        map.put("totalSleepTimeMin", entry.asleepMinutes());
        map.put("timeInBedMin", DiaryEntry.minutesBetween(entry.bedTime, entry.wakeTime));
        map.put("sleepLatencyMin", DiaryEntry.minutesBetween(entry.bedTime, entry.onsetTime));
        // The date is the document id, so a second save for the same day replaces the first. Only
        // success is observed, through listener mode 4.
        FirebaseFirestore.getInstance().collection("users").document(uid).collection("sleep_diary").document(resolvedDate)
                .set(map).addOnSuccessListener(new SwitchingSuccessListener(4, context, uid));
    }
}
