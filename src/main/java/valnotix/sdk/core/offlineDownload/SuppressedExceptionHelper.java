/*
 * Declares an empty, final public class with no fields or methods.
 */
package valnotix.sdk.core.offlineDownload;

public final class SuppressedExceptionHelper {}
