/*
 * Runs sh -c with a shell command through ScriptRuntime, which starts sh directly since its name
 * has no .vbs ending. Checks how PropertiesRuntimeParser turns the printed lines into ordered
 * nodes, rejects lines out of form, and leaves the output of a failing program unparsed.
 */
package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import win.multi.WindowsAdvFirewallV1;

/** The properties form of helper output, read from programs run through ScriptRuntime. */
public class PropertiesRuntimeParserTest {

    private static PropertiesRuntimeParser run(String shellCommand) throws Exception {
        ScriptRuntime script = new ScriptRuntime("sh", new WindowsAdvFirewallV1());
        script.addArgument(new String[] { "-c", shellCommand });
        PropertiesRuntimeParser parser = new PropertiesRuntimeParser(script);
        parser.runAndParse("UTF-8");
        return parser;
    }

    @Test
    public void nodesAndPropertiesKeepTheirOrder() throws Exception {
        // CRLF and LF endings both split. a=x=y splits at its first '=', and the empty and
        // all-space lines are skipped. The second [b] makes a second node of that name.
        PropertiesRuntimeParser parser = run("printf '[b]\\r\\nz=1\\r\\na=x=y\\r\\n\\r\\n   \\n[a]\\nempty=\\n[b]\\n'");
        assertEquals(3, parser.getNodes().size());
        PropertiesRuntimeParser.Node first = (PropertiesRuntimeParser.Node) parser.getNodes().get(0);
        assertEquals("b", first.getName());
        assertEquals(Arrays.asList("z", "a"), Arrays.asList(first.getProperties().toArray()));
        assertEquals("x=y", first.getProperty("a"));
        assertEquals("", ((PropertiesRuntimeParser.Node) parser.getNodesWithName("a").get(0)).getProperty("empty"));
        assertEquals(2, parser.getNodesWithName("b").size());
        assertEquals(0, parser.getNodesWithName("c").size());
        assertEquals(0, parser.getScriptRuntime().getExitValue());
        assertEquals("", parser.getErrorMessage());
    }

    @Test
    public void linesOutOfTheFormAreParseExceptions() throws Exception {
        // A property before any node, a line with no '=', and a bracket line missing its ']' that
        // has no '=' either.
        for (String output : new String[] { "x=1\\n[a]\\n", "[a]\\nno equals sign\\n", "[a\\n" }) {
            try {
                run("printf '" + output + "'");
                fail(output);
            } catch (ParseException e) {
                // The script name only fills the message text; the id is what is checked.
                assertEquals("HCVHC0007E", e.getCollectorException("s.vbs").getErrorMessages(new WindowsAdvFirewallV1())[0]
                        .getName());
            }
        }
    }

    @Test
    public void aFailedProgramGivesItsExitValueAndErrorText() throws Exception {
        // Exit 3 leaves the printed line unparsed, and the error text is trimmed of its trailing
        // newline.
        PropertiesRuntimeParser parser = run("echo 'not parsed'; echo 'it went wrong' >&2; exit 3");
        assertEquals(3, parser.getScriptRuntime().getExitValue());
        assertEquals("it went wrong", parser.getErrorMessage());
        assertTrue(parser.getNodes().isEmpty());
    }
}
