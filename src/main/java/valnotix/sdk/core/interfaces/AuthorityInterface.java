package valnotix.sdk.core.interfaces;

import java.util.List;

/**
 * Result of the SDK licence request made by AppSDK.getAuth.
 */
public interface AuthorityInterface {
    /** The licence was granted; the list holds the granted permissions. */
    void onAuthSuccess(List list);

    /** The licence was refused or could not be checked. */
    void onAuthFailure(String message);
}
