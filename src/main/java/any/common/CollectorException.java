package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.text.MessageFormat;

/**
 * A collector failure that carries the host message it is reported as: a message id, its catalog,
 * its text with {n} placeholders and the arguments that fill them.
 */
public class CollectorException extends Exception {

    public static final String DEFAULT_CATALOG = "com.ibm.jac.msg.CollectorMessages";

    private static final String HCVHC0000E = "HCVHC0000E";
    private static final String HCVHC0000E_TEXT = "The {0} collector encountered an exception in the {1} method.  "
            + "The following exception was not handled: {2}";

    private final String messageId;
    private final String catalog;
    private final String text;
    private final Object[] args;

    public CollectorException(String messageId, String catalog, String text, Object[] args) {
        // The exception's own message is the id, a space, then the filled text, as in "HCVHC0030E
        // An incorrect value x for parameter P was specified.". MessageFormat reads a single quote
        // in text as quoting, so a literal quote must be written twice.
        super(messageId + " " + MessageFormat.format(text, args));
        this.messageId = messageId;
        this.catalog = catalog;
        this.text = text;
        this.args = args;
    }

    public CollectorException(String messageId, String text, Object[] args) {
        this(messageId, DEFAULT_CATALOG, text, args);
    }

    /** The host error messages that report this exception. */
    public Message[] getErrorMessages(CollectorV2 collector) {
        // One message per exception, built from the id, catalog, text and args as they were given.
        return new Message[] { collector.errorMessage(messageId, catalog, text, args) };
    }

    /** The host error messages that report an exception the collector did not handle. */
    public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e) {
        // Always reported as thrown in executeV2. {0} is the collector's class name and {2} is the
        // exception's toString.
        return new CollectorException(HCVHC0000E, HCVHC0000E_TEXT,
                new Object[] { collector.getClass().getName(), "executeV2", e.toString() }).getErrorMessages(collector);
    }
}
