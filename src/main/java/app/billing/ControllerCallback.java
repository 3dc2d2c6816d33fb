/*
 * Callback that receives a setup result or a reset notice.
 */
package app.billing;

public interface ControllerCallback {

    void onResult(SetupResult result);

    void onReset();
}
