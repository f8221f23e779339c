package any.legacy;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

/**
 * Does the collection work of a LegacyCollectorV2, which loads it by name.
 */
public abstract class CollectorExecutor {

    /**
     * Implementations need a no-argument constructor that LegacyCollectorV2 can call by
     * reflection.
     */
    public abstract Message[] execute(CollectorV2 collector);
}
