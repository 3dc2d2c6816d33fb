// Stand-in for Material's ClearTextEndIconDelegate (package-private): the edit text it clears
// (ActionClickListener kind 16) and its icon refresh.
package fields;

import android.widget.EditText;

public abstract class InputFieldController implements Presenter {
    public EditText input;
}
