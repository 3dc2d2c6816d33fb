/*
 * Serializable data for one Cbti module, filled by a factory that resolves string resources
 * through the given activity.
 */
package app.torvebex.ui;

import com.brilara.sleeptuning.cbti.CbtiModulesActivity;

import java.io.Serializable;

public final class CbtiModule implements Serializable {
    public int moduleId;
    public String title;
    public String subtitle;
    public String description;
    public String summary;
    public String tip;
    public String extra;
    public boolean locked;
    public int order;

    /**
     * Texts are resolved once, at creation, using the activity's current resources, while summary
     * is stored as given. An extraRes of 0 yields a null extra, since 0 is never a valid resource
     * id.
     */
    public static CbtiModule createModule(CbtiModulesActivity activity, int moduleId, int titleRes, int subtitleRes, int descriptionRes, int tipRes, int extraRes, String summary,
            boolean locked, int order) {
        CbtiModule module = new CbtiModule();
        module.moduleId = moduleId;
        module.title = activity.getString(titleRes);
        module.subtitle = activity.getString(subtitleRes);
        module.description = activity.getString(descriptionRes);
        module.summary = summary;
        module.tip = activity.getString(tipRes);
        module.extra = extraRes != 0 ? activity.getString(extraRes) : null;
        module.locked = locked;
        module.order = order;
        return module;
    }
}
