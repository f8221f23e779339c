package any.legacy;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

/**
 * A collector whose executeV2 loads the executor class named by getCollectorExecutorClassName and
 * runs it with this collector.
 */
public abstract class LegacyCollectorV2 extends CollectorV2 {

    protected abstract String getCollectorExecutorClassName();

    public Message[] executeV2() {
        try {
            // The name must be fully qualified. A missing class, a wrong type or a failing
            // constructor all land in the catch below.
            CollectorExecutor executor = (CollectorExecutor) Class.forName(getCollectorExecutorClassName())
                    .getDeclaredConstructor().newInstance();
            return executor.execute(this);
        } catch (Exception e) {
            stackTrace(e, this, "executeV2");
            // Any Exception, including one thrown by execute, becomes a single HCVHC0000E message.
            return CollectorException.createErrorMessagesFromException(this, e);
        }
    }
}
