package valnotix.sdk.core.fsm;

/**
 * Runs the SDK's meditation state machine for MeditationSDK: between startMeditation and
 * releaseMeditationSDK, the meditation values the native algorithm reports (onMeditationValue)
 * go to the listener.
 */
public class MeditationManager {

    /** Receives the meditation value (0..100). */
    public interface MeditationValueListener {
        void onMeditationValue(float value);
    }

    private static final MeditationManager INSTANCE = new MeditationManager();

    private volatile boolean initialised = false;
    private volatile MeditationValueListener listener;

    private MeditationManager() {
    }

    public static MeditationManager getInstance() {
        return INSTANCE;
    }

    public void initMeditationSDK() {
        initialised = true;
    }

    public void startMeditation(MeditationValueListener listener) {
        if (!initialised) {
            initMeditationSDK();
        }
        this.listener = listener;
    }

    public void releaseMeditationSDK() {
        listener = null;
        initialised = false;
    }

    /** A meditation value from the algorithm; passed on while a meditation runs. */
    public void onMeditationValue(float value) {
        MeditationValueListener l = listener;
        if (initialised && l != null) {
            l.onMeditationValue(value);
        }
    }
}
