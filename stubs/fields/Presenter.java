// Stand-in for Material's TextInputLayout EndIconDelegate (package-private): refreshes the end
// icon's state (ActionClickListener kind 17).
package fields;

public interface Presenter {
    void refresh();
}
