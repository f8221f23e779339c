/*
 * Checks parseParameters against bounds set through a helper that declares one parameter P and one
 * NONE that never gets values here. Also traces replaceEnvVars over known names, unknown names and
 * stray percent signs.
 */
package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

import win.multi.WindowsAdvFirewallV1;

/** Parameter values taken from the host and checked against their bounds; environment variables. */
public class ParameterParserTest {

    /**
     * JUnit builds a new test object for each test, so values added to this collector do not carry
     * over between tests.
     */
    private final WindowsAdvFirewallV1 collector = new WindowsAdvFirewallV1();

    private Hashtable parse(int min, int max, int length, Vector defaults) throws CollectorException {
        return new ParameterParser(collector).parseParameters(new CollectorParameter[] {
                new CollectorParameter("P", collector, min, max, length, defaults),
                new CollectorParameter("NONE", collector, 0, 0, 10, null) });
    }

    @Test
    public void valuesWithinTheirBoundsAreReturnedInOrder() throws Exception {
        collector.addParameterValue("P", "b");
        collector.addParameterValue("P", "abc");
        Hashtable values = parse(2, 2, 3, null);
        assertEquals(Arrays.asList("b", "abc"), values.get("P"));
        assertEquals(new Vector(), values.get("NONE"));
        // A maximum count and a maximum length of 0 both mean no bound.
        assertEquals(Arrays.asList("b", "abc"), parse(0, 0, 0, null).get("P"));
        // NONE has no values here, so its default vector is returned instead and meets the bound
        // of exactly one value.
        assertEquals(Arrays.asList("d"), new ParameterParser(collector).parseParameters(new CollectorParameter[] {
                new CollectorParameter("NONE", collector, 1, 1, 1, new Vector(Arrays.asList("d"))) }).get("NONE"));
    }

    @Test
    public void brokenBoundsAreCollectorExceptions() throws Exception {
        collector.addParameterValue("P", "b");
        collector.addParameterValue("P", "abcd");
        // Each row is min, max, length. Two values break a maximum of 1 and a minimum of 3, and
        // both are reported as the whole vector. abcd, at four characters, breaks a length of 3
        // and is reported alone.
        int[][] bounds = { { 0, 1, 10 }, { 3, 0, 10 }, { 0, 0, 3 } };
        String[] wrong = { "[b, abcd]", "[b, abcd]", "abcd" };
        for (int i = 0; i < bounds.length; i++) {
            try {
                parse(bounds[i][0], bounds[i][1], bounds[i][2], null);
                fail(Arrays.toString(bounds[i]));
            } catch (CollectorException e) {
                assertEquals("An incorrect value " + wrong[i] + " for parameter P was specified.",
                        e.getErrorMessages(collector)[0].getText());
            }
        }
    }

    @Test
    public void environmentVariablesAreReplacedByNameInAnyCase() {
        Properties vars = new Properties();
        vars.setProperty("SYSTEMROOT", "C:\\Windows");
        // Traced: %UNKNOWN% stays, and its closing % starts the next search. So ' 100' and then '
        // ' are tried as names and kept. %systemroot% then matches SYSTEMROOT, and the last % has
        // no partner.
        assertEquals("C:\\Windows\\system32\\x.dll %UNKNOWN% 100% C:\\Windows%",
                ParameterParser.replaceEnvVars("%SystemRoot%\\system32\\x.dll %UNKNOWN% 100% %systemroot%%", vars));
        assertEquals(System.getenv("PATH"), ParameterParser.getEnvVariables().getProperty("PATH"));
    }
}
