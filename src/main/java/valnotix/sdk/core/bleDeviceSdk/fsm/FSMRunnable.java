package valnotix.sdk.core.bleDeviceSdk.fsm;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import valnotix.sdk.core.bleDeviceSdk.fsm.comon.BaseFSM;

/**
 * Runs a BaseFSM on its own thread. The description from getFsmXml has the form
 * <pre>
 * &lt;fsm initial="init_FSM"&gt;
 *   &lt;state name="init_FSM"&gt;
 *     &lt;transition condition="true_FSMC" target="check_bluetooth_FSM"/&gt;
 *   &lt;/state&gt;
 *   ...
 *   &lt;state name="finish_FSM"/&gt;
 * &lt;/fsm&gt;
 * </pre>
 * Entering a state runs its state method once; the transitions are then checked in document order
 * every POLL_MS until a condition is true, and its target is entered (a target may be the state
 * itself, which runs it again). A state without transitions ends the machine. Without the
 * "initial" attribute the first state is the initial one. The attributes may also be written
 * "start", "id", "cond" and "next". A description that cannot be had or
 * parsed, a failing state method or a condition answering null ends the machine through
 * onAbnormalExit.
 */
public class FSMRunnable implements Runnable {
    private static final String TAG = "FSMRunnable";
    private static final long POLL_MS = 50;

    private final Context context;
    private final BaseFSM fsm;
    private volatile boolean running = true;

    public FSMRunnable(Context context, BaseFSM fsm) {
        this.context = context;
        this.fsm = fsm;
    }

    public void stopThread() {
        running = false;
    }

    /** The first of the attributes that is set, or "". */
    private static String attr(Element e, String name, String alternative) {
        String v = e.getAttribute(name);
        return v.isEmpty() ? e.getAttribute(alternative) : v;
    }

    @Override
    public void run() {
        Map<String, List<String[]>> states;
        String current;
        try {
            String xml = fsm.getFsmXml();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            Element root = doc.getDocumentElement();
            states = new LinkedHashMap<>();
            NodeList stateNodes = root.getElementsByTagName("state");
            for (int i = 0; i < stateNodes.getLength(); i++) {
                Element state = (Element) stateNodes.item(i);
                List<String[]> transitions = new ArrayList<>();
                NodeList tNodes = state.getElementsByTagName("transition");
                for (int j = 0; j < tNodes.getLength(); j++) {
                    Element t = (Element) tNodes.item(j);
                    transitions.add(new String[]{attr(t, "condition", "cond"), attr(t, "target", "next")});
                }
                states.put(attr(state, "name", "id"), transitions);
            }
            current = attr(root, "initial", "start");
            if (current.isEmpty() && !states.isEmpty()) {
                current = states.keySet().iterator().next();
            }
            if (!states.containsKey(current)) {
                throw new IllegalStateException("no initial state");
            }
        } catch (Throwable e) {
            // Also reached when the native library holding the description is not loaded.
            Log.e(TAG, "FSM description unavailable: " + e);
            fsm.onAbnormalExit();
            return;
        }

        while (running) {
            if (fsm.executeState(current) != 0) {
                fsm.onAbnormalExit();
                return;
            }
            List<String[]> transitions = states.get(current);
            if (transitions == null || transitions.isEmpty()) {
                return;
            }
            String next = null;
            while (running && next == null) {
                for (String[] t : transitions) {
                    Boolean result = fsm.executeCondition(t[0]);
                    if (result == null) {
                        fsm.onAbnormalExit();
                        return;
                    }
                    if (result) {
                        next = t[1];
                        break;
                    }
                }
                if (next == null) {
                    try {
                        Thread.sleep(POLL_MS);
                    } catch (InterruptedException e) {
                        running = false;
                    }
                }
            }
            if (next == null) {
                return;
            }
            if (!states.containsKey(next)) {
                fsm.onAbnormalExit();
                return;
            }
            current = next;
        }
    }
}
