package app.akp;

import model.UpdateResult;

/**
 * Receives the outcome of loading a programme's session parameters: the result, or the kind of
 * error that stopped it.
 */
public interface UpdateCallback {
    void onResult(UpdateResult result);

    void onFailure(String errorType);
}
