package app.torvebex.ui;

import com.brilara.sleeptuning.SleepUtils;
import com.google.firebase.Timestamp;

/**
 * Sleep diary record built from HH:mm clock strings. All durations are derived in minutes.
 */
public final class DiaryEntry {

    public String bedTime;
    // Starts empty: a night without a known sleep onset counts 0 minutes of latency, and the
    // diary screen shows "--:--" instead of failing on null.
    public String onsetTime = "";
    public String wakeTime;
    public int wakeCount;
    public int rating;
    public String dateStr;
    public Timestamp recordedAt;
    public String notes;
    public boolean synced;
    public int moduleWeek;
    public boolean completed;

    // Minutes from one HH:mm clock time to another, wrapping past midnight
    public static int minutesBetween(String from, String to) {
        // Null or empty times count as 0 minutes. 23:30 to 06:15 is 405 minutes, and equal times
        // give 0, not 24 hours.
        if (from == null || to == null || from.isEmpty() || to.isEmpty()) {
            return 0;
        }
        int fromMinutes = parseClockMinutes(from);
        int toMinutes = parseClockMinutes(to);
        if (toMinutes < fromMinutes) {
            toMinutes += 24 * 60;
        }
        return Math.max(0, toMinutes - fromMinutes);
    }

    public static int parseClockMinutes(String timeText) {
        String[] parts = timeText.split(":");
        // Anything other than two colon-separated integers counts as 0. Hours and minutes are not
        // range-checked.
        if (parts.length != 2) {
            return 0;
        }
        try {
            return (Integer.parseInt(parts[0]) * 60) + Integer.parseInt(parts[1]);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    // Stored diary documents (SleepDiaryRepository) name their fields differently from this
    // class; these setters let DocumentSnapshot.toObject fill the entry from those names.
    public final void setTimeToBed(String value) { this.bedTime = value; }

    public final void setTimeFellAsleep(String value) { this.onsetTime = value; }

    public final void setTimeOutOfBed(String value) { this.wakeTime = value; }

    public final void setWakeAfterSleepOnsetMin(int value) { this.wakeCount = value; }

    public final void setNightAwakenings(int value) { this.moduleWeek = value; }

    public final void setSleepQuality(int value) { this.rating = value; }

    public final void setPeriod(String value) { this.notes = value; }

    public final void setCaffeineLate(boolean value) { this.completed = value; }

    public final void setAlcoholLate(boolean value) { this.synced = value; }

    public final void setFilledAt(Timestamp value) { this.recordedAt = value; }

    public final int efficiencyPercent() {
        int inBedMinutes = minutesBetween(this.bedTime, this.wakeTime);
        if (inBedMinutes <= 0) {
            return 0;
        }
        // 420 minutes asleep out of 480 in bed gives 87.5, which rounds to 88.
        return (int) Math.round((asleepMinutes() * 100.0d) / inBedMinutes);
    }

    public final String timeInBedText() {
        int minutes = minutesBetween(this.bedTime, this.wakeTime);
        return SleepUtils.appendIntAndString(new StringBuilder().append(minutes / 60).append("h "), minutes % 60, "m");
    }

    public final int asleepMinutes() {
        int sleepOnsetMinutes = minutesBetween(this.bedTime, this.onsetTime);
        int inBedMinutes = minutesBetween(this.bedTime, this.wakeTime);
        // wakeCount holds the minutes awake after sleep onset (stored as wakeAfterSleepOnsetMin).
        // Bed 23:00, onset 23:30, wake 07:00 and 20 min awake give 480 - 30 - 20 = 430. An onset
        // after the wake time floors the result at 0.
        return Math.max(0, (inBedMinutes - sleepOnsetMinutes) - this.wakeCount);
    }

    public final String asleepText() {
        int minutes = asleepMinutes();
        return SleepUtils.appendIntAndString(new StringBuilder().append(minutes / 60).append("h "), minutes % 60, "m");
    }
}
