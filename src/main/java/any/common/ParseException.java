package any.common;

/**
 * A helper program's output that is not in the form its parser reads.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }

    /** The collector failure that reports this for the given script. */
    public CollectorException getCollectorException(String script) {
        // The script fills {0}. This exception's own message is not passed on.
        return new CollectorException("HCVHC0007E", "An error occurred while reading the output from the {0} command.",
                new Object[] { script });
    }
}
