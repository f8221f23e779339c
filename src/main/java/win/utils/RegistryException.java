package win.utils;

/**
 * The registry could not be read.
 */
public class RegistryException extends Exception {

    /**
     * Superclass of both lookup failures, so one catch handles every registry error.
     */
    public RegistryException(String message) {
        super(message);
    }
}
