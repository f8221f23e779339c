package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Vector;

/**
 * A collector parameter and the bounds its values must keep: the least and the most number of
 * values (0 for no upper bound), the longest value, and the values used when none is given.
 */
public class CollectorParameter {

    private final String name;
    private final CollectorV2 collector;
    private final int minValues;
    private final int maxValues;
    private final int maxLength;
    private final Vector defaultValues;

    public CollectorParameter(String name, CollectorV2 collector, int minValues, int maxValues, int maxLength,
            Vector defaultValues) {
        this.name = name;
        this.collector = collector;
        this.minValues = minValues;
        this.maxValues = maxValues;
        this.maxLength = maxLength;
        this.defaultValues = defaultValues;
    }

    public String getName() {
        return name;
    }

    /** The values the host handed over, or the default ones when it handed none. */
    Vector getValues() {
        Vector values = collector.getParameterValues(name);
        // The defaults are copied, so a caller that changes the returned Vector never changes
        // them. With no host values and no defaults, the empty host list is returned.
        return values.isEmpty() && defaultValues != null ? new Vector(defaultValues) : values;
    }

    boolean countInBounds(int count) {
        // A maxValues of 0 means no upper bound, so min 2 with max 0 accepts 2 or more values.
        return count >= minValues && (maxValues == 0 || count <= maxValues);
    }

    boolean lengthInBounds(String value) {
        // Likewise, a maxLength of 0 accepts a value of any length.
        return maxLength == 0 || value.length() <= maxLength;
    }
}
