package app.akp;

public final class SleepPlan {
}
