package app.compat;

/** An activity that checks the request code of its own permission requests before they are sent. */
public interface ActionClickListener2 {
    void validateRequestPermissionsRequestCode(int requestCode);
}
