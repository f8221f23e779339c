package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Takes the collector's parameter values from the host and checks them against their bounds; also
 * resolves %NAME% environment variables in text.
 */
public class ParameterParser {

    private static final String HCVHC0030E = "HCVHC0030E";
    private static final String HCVHC0030E_TEXT = "An incorrect value {0} for parameter {1} was specified.";

    private final CollectorV2 collector;

    public ParameterParser(CollectorV2 collector) {
        this.collector = collector;
    }

    /**
     * @return parameter name -> Vector of its values, empty when none was given
     * @throws CollectorException HCVHC0030E when a parameter breaks a bound
     */
    public Hashtable parseParameters(CollectorParameter[] parameters) throws CollectorException {
        Hashtable result = new Hashtable();
        for (int i = 0; i < parameters.length; i++) {
            Vector values = parameters[i].getValues();
            // When the count is out of bounds, the whole list is reported as the wrong value, e.g.
            // "[b, abcd]", and no length is checked.
            String wrong = parameters[i].countInBounds(values.size()) ? null : values.toString();
            // The loop stops at the first value that is too long, and only that value is reported.
            for (Iterator it = values.iterator(); wrong == null && it.hasNext();) {
                String value = (String) it.next();
                if (!parameters[i].lengthInBounds(value)) {
                    wrong = value;
                }
            }
            if (wrong != null) {
                // The first parameter that breaks a bound stops parsing, so the parameters after
                // it are not read.
                throw new CollectorException(HCVHC0030E, HCVHC0030E_TEXT, new Object[] { wrong, parameters[i].getName() });
            }
            // The entry is stored even when empty, so every declared parameter name is a key in
            // the result.
            result.put(parameters[i].getName(), values);
        }
        return result;
    }

    /** The environment variables, their names upper-cased as Windows matches them in any case. */
    public static Properties getEnvVariables() {
        Properties vars = new Properties();
        for (Iterator it = System.getenv().entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Names that differ only in case collapse into one entry, and whichever comes last in
            // the map's iteration wins.
            vars.setProperty(((String) entry.getKey()).toUpperCase(), (String) entry.getValue());
        }
        return vars;
    }

    /** Replaces each %NAME% found in vars by its value; unknown names are left as they are. */
    public static String replaceEnvVars(String text, Properties vars) {
        StringBuffer result = new StringBuffer();
        int pos = 0;
        int start;
        // pos marks the start of the text not yet copied to result.
        while ((start = text.indexOf('%', pos)) != -1) {
            int end = text.indexOf('%', start + 1);
            // A '%' with no closing '%' is kept, together with the rest of the text, by the final
            // append.
            if (end == -1) {
                break;
            }
            // The lookup uses the upper-cased name, so %SystemRoot% finds SYSTEMROOT.
            String value = vars.getProperty(text.substring(start + 1, end).toUpperCase());
            if (value == null) {
                // an unknown name: keep its first '%' and look for a variable from its second
                result.append(text.substring(pos, end));
                pos = end;
            } else {
                result.append(text.substring(pos, start)).append(value);
                // Both '%' are consumed, so "%A%%" with A=x gives "x%".
                pos = end + 1;
            }
        }
        return result.append(text.substring(pos)).toString();
    }
}
