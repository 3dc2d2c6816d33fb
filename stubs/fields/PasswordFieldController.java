// Stand-in for Material's PasswordToggleEndIconDelegate (package-private): the password field whose
// visibility ActionClickListener kind 18 toggles, and its icon refresh.
package fields;

import android.widget.EditText;

public abstract class PasswordFieldController implements Presenter {
    public EditText passwordView;
}
