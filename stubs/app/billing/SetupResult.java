// Stand-in for the billing setup result ControllerCallback receives.
package app.billing;

public final class SetupResult {
    public final int responseCode;

    public SetupResult(int responseCode) {
        this.responseCode = responseCode;
    }
}
