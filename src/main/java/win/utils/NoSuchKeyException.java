package win.utils;

/**
 * The registry has no such key.
 */
public class NoSuchKeyException extends RegistryException {

    /**
     * Thrown for any non-zero exit of reg query, not only for a missing key.
     */
    public NoSuchKeyException(String message) {
        super(message);
    }
}
