package model;

/**
 * Session parameters loaded for a closed-loop session: the controller configuration, trigger
 * overrides (a JSONObject), the named presets (SleepPlan[]) with the default one, and the
 * front-stage segment tables per stage (Segment[]). value carries the configuration to callbacks
 * that only apply it.
 */
public final class UpdateResult {
    public Object config;
    public Object overrides;
    public Object defaultPreset;
    public Object plans;
    public Object segmentsStage0;
    public Object segmentsStage1;
    public Object segmentsStage2;
    public Object value;
}
