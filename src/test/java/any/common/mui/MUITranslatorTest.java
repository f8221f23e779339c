/*
 * Checks that MUITranslator.translate gives a map with one entry per input reference, holding
 * either its translation or the reference itself.
 */
package any.common.mui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import win.multi.WindowsAdvFirewallV1;

/** MUI references translated through TranslateMui.exe on the stand-in machine. */
public class MUITranslatorTest {

    private final MUITranslator translator = new MUITranslator(new WindowsAdvFirewallV1());

    @Test
    public void knownReferencesAreTranslatedAndOthersMapToThemselves() throws Exception {
        // Two known ids, an unknown file, plain text and a non-numeric id. Only the first
        // reference is expected to change.
        HashMap map = translator.translate(Arrays.asList("@FirewallAPI.dll,-25001", "@FirewallAPI.dll,-29999", "@Missing.dll,-1", "plain text", "@FirewallAPI.dll,-x"));
        // Every input is a key, whether or not it was translated.
        assertEquals(5, map.size());
        assertEquals("Core Networking – Packet Too Big (ICMPv6-In)", map.get("@FirewallAPI.dll,-25001"));
        assertEquals("@FirewallAPI.dll,-29999", map.get("@FirewallAPI.dll,-29999"));
        assertEquals("@Missing.dll,-1", map.get("@Missing.dll,-1"));
        assertEquals("plain text", map.get("plain text"));
        assertEquals("@FirewallAPI.dll,-x", map.get("@FirewallAPI.dll,-x"));
    }

    @Test
    public void referencesBeyondOneCommandLineAreTranslatedInSeveralRuns() throws Exception {
        Set references = new HashSet();
        // 1500 ids plus two outside that range give 1502 distinct keys. The test name expects a
        // set this large to need several runs.
        for (int id = 1; id <= 1500; id++) {
            references.add("@FirewallAPI.dll,-" + id);
        }
        references.add("@FirewallAPI.dll,-29003");
        references.add("@FirewallAPI.dll,-29004");
        HashMap map = translator.translate(references);
        assertEquals(1502, map.size());
        // The two added ids are still translated inside the large set.
        assertEquals("DHCP client (UDP-In)", map.get("@FirewallAPI.dll,-29003"));
        assertEquals("The DHCP client takes its lease offers on port 68.", map.get("@FirewallAPI.dll,-29004"));
        // An id in the range with no translation still maps to itself.
        assertEquals("@FirewallAPI.dll,-700", map.get("@FirewallAPI.dll,-700"));
    }
}
