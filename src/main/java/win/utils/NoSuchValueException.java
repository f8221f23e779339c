package win.utils;

/**
 * A registry key has no value of that name.
 */
public class NoSuchValueException extends RegistryException {

    /**
     * The message names the value and the path of its key.
     */
    public NoSuchValueException(String message) {
        super(message);
    }
}
