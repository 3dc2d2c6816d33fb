/*
 * A mutable record for one night's sleep analysis, filled by parsers and loaders and read by the
 * report screen. Sentinels mark unknown values: -1 for counts and scores, "UNKNOWN" for
 * classification and staging source. The constructor seeds fixed keys in the four distribution
 * maps with zero, then points the report-screen map fields at those same objects, so a write
 * through either name shows through both.
 */
package app.handlers;

import java.util.ArrayList;
import java.util.HashMap;

public final class SleepReport {
    public int awakenings;
    public int bedtimeMinutes;
    public int cycles;
    public int deepMinutes;
    public int interruptions;
    public int lightMinutes;
    /**
     * Starts at -1 before any rating is set.
     */
    public int rating = -1;
    public int remMinutes;
    public int sleepLatency;
    public int totalMinutes;
    public int wakeCount;
    public int wakeTimeMinutes;
    public double efficiency;
    public float snoreIndex;
    public String advice;
    public String aiAdvice;
    public String aiSummary;
    public String startTime;
    public String endTime;
    public String reportId;
    public String source;
    public String classification;
    /**
     * Starts empty rather than null, unlike the advice strings, which start null.
     */
    public String summary = "";
    public double totalSleepHours;
    /**
     * Final and created once in the constructor. The maps can be cleared or filled, but never
     * replaced.
     */
    public final HashMap snoreSeverity;
    public final HashMap noiseLevels;
    public final HashMap positionDurations;
    public final HashMap stageDurations;
    /**
     * Created empty in the constructor. Loaders check isEmpty to decide whether to look elsewhere
     * for interventions.
     */
    public ArrayList interventions;
    public ArrayList events;
    public ArrayList snoreEvents;
    public ArrayList stageSequence;
    public boolean complete;
    public boolean dataSufficient;
    public boolean valid;
    // Report-screen fields (archive JSON, export, home summary); the four maps below are the
    // same objects as the maps above under the names the report screen uses.
    public String date;
    /**
     * -1 marks a missing value here, and likewise for sleepEfficiencyPct, ageYears and ahiIndex.
     */
    public int totalScore = -1;
    public String sleepDuration;
    public int sleepLatencyMin;
    public int wasoMin;
    public int arousalCount;
    public int microArousalCount;
    public int arousalTotalMinutes;
    public int turnoverCount;
    public double ahiIndex = -1.0d;
    public String apneaSeverity = "";
    public int apneaTotalMin;
    public int snoreMaxDb;
    public int snoreAvgDb;
    public int snoreDurationMin;
    public double snoreFreqPerHour;
    public int sleepEfficiencyPct = -1;
    public int ageYears = -1;
    public String gender = "";
    public String clasProductId = "";
    /**
     * Defaults to "UNKNOWN" until a parser records how stages were scored.
     */
    public String stagingSource = "UNKNOWN";
    public boolean isEegBreathing;
    public float breathingRateAvg;
    public boolean isMicSnore;
    public boolean loadedFromArchive;
    /** One stage code per 30 s epoch (0 Wake, 1 REM, 2 Light, 3 Deep); null when unknown. */
    public ArrayList<Integer> hypnogramTimeline;
    public ArrayList<Integer> postureTimeline;
    public ArrayList<Integer> snoreTimelineDb;
    public ArrayList<ReportSample> clasEvents;
    public final HashMap<String, Integer> stageMinutes;
    public final HashMap<String, Double> postureRatios;
    public final HashMap<String, Double> snoreLoudnessDist;
    public final HashMap<String, Double> apneaDistribution;

    /**
     * Sets interruptions to -1 and classification to "UNKNOWN". It also creates every list except
     * the typed timelines, which stay null.
     */
    public SleepReport() {
        this.valid = false;
        this.interruptions = -1;
        this.stageDurations = new HashMap();
        this.stageSequence = new ArrayList();
        this.events = new ArrayList();
        this.positionDurations = new HashMap();
        this.snoreEvents = new ArrayList();
        this.noiseLevels = new HashMap();
        this.snoreSeverity = new HashMap();
        new ArrayList();
        this.complete = false;
        this.snoreIndex = 0.0f;
        this.dataSufficient = false;
        this.source = "";
        this.interventions = new ArrayList();
        this.classification = "UNKNOWN";
        // Stage minutes are seeded as Integer 0 and the other three maps as Double 0.0. Readers
        // must cast to match each map.
        this.stageDurations.put("Deep", 0);
        this.stageDurations.put("Light", 0);
        this.stageDurations.put("REM", 0);
        this.stageDurations.put("Wake", 0);
        this.positionDurations.put("Right", Double.valueOf(0.0d));
        this.positionDurations.put("Supine", Double.valueOf(0.0d));
        this.positionDurations.put("Left", Double.valueOf(0.0d));
        this.positionDurations.put("Upright", Double.valueOf(0.0d));
        this.noiseLevels.put("Silent", Double.valueOf(0.0d));
        this.noiseLevels.put("Quiet", Double.valueOf(0.0d));
        this.noiseLevels.put("Loud", Double.valueOf(0.0d));
        this.noiseLevels.put("VeryLoud", Double.valueOf(0.0d));
        this.snoreSeverity.put("Normal", Double.valueOf(0.0d));
        this.snoreSeverity.put("Mild", Double.valueOf(0.0d));
        this.snoreSeverity.put("Moderate", Double.valueOf(0.0d));
        this.snoreSeverity.put("Severe", Double.valueOf(0.0d));
        // The alias is assigned after seeding, so stageMinutes.get("Deep") already returns 0 and
        // postureRatios.get("Supine") returns 0.0.
        this.stageMinutes = this.stageDurations;
        this.postureRatios = this.positionDurations;
        this.snoreLoudnessDist = this.noiseLevels;
        this.apneaDistribution = this.snoreSeverity;
    }
}
