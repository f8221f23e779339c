/*
 * Checks that the parser turns stored rule strings into FirewallRule objects, each found by exact
 * name in the lists it returns. One parser is built with a single group policy id. retrieveRules
 * takes a label naming the set of rules to read, and retrieveGPRules returns the rules of the
 * group policy. The second test calls retrieveRules before retrieveGPRules on the same parser.
 */
package win.multi.advfirewall.j5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import win.multi.WindowsAdvFirewallV1;

/** Rule strings of the stand-in machine's registry and group policy, parsed into rules. */
public class RulesParserTest {

    /**
     * The one id in this list is the policy object that the group policy rules are expected to
     * carry as their gpoid.
     */
    private final RulesParser parser = new RulesParser(new WindowsAdvFirewallV1(),
            Arrays.asList("{5A1E3C11-7B2D-4F0A-9C3E-2B6D8E4F1A01}"));

    /**
     * Returns the first rule whose name equals the given one exactly. The list is raw, so each
     * element is cast, and a missing name fails the test with the whole list in the message.
     */
    private static FirewallRule named(List rules, String name) {
        for (Object rule : rules) {
            if (name.equals(((FirewallRule) rule).getName())) {
                return (FirewallRule) rule;
            }
        }
        throw new AssertionError(name + " not in " + rules);
    }

    @Test
    public void registryRuleStringsCarryTheirValueNameAndDefaults() throws Exception {
        List active = parser.retrieveRules("Active firewall rules");
        FirewallRule web = named(active, "Web server (8080, 8081)");
        assertEquals("WebServer-In-TCP", web.getAltName());
        assertEquals("8080, 8081", web.getLocalPort());
        // Several addresses of one rule are expected joined by a comma and a space.
        assertEquals("192.0.2.10, 2001:db8::10", web.getLocalAddress());
        assertEquals("Any", web.getRemoteAddress());
        assertTrue(web.getEdge() && web.getActive() && !web.getIsDefault());
        assertEquals("", web.getDescription());
        FirewallRule game = named(active, "Game-In");
        assertEquals("Any", game.getProtocol());
        assertEquals("Any", game.getService());
        assertEquals("", game.getDescription()); // its rule string ends in an empty "Desc=|"
        assertFalse(named(active, "Block agent web access").getEdge());

        List defaults = parser.retrieveRules("Default firewall rules");
        FirewallRule dhcp = named(defaults, "Core Networking - DHCP (DHCP-In)");
        assertEquals("CoreNet-DHCP-In", dhcp.getAltName());
        assertTrue(dhcp.getIsDefault() && dhcp.getActive());
        assertEquals("LocalSubnet, LocalSubnet", named(defaults, "File and Printer Sharing (Echo Request - ICMPv4-In)")
                .getRemoteAddress());
    }

    @Test
    public void groupPolicyRuleStringsAreTaggedWithTheirPolicyObject() throws Exception {
        parser.retrieveRules("Active firewall rules");
        List rules = parser.retrieveGPRules();
        FirewallRule dns = named(rules, "Policy blocks outside DNS");
        assertEquals("", dns.getAltName());
        assertEquals("{5A1E3C11-7B2D-4F0A-9C3E-2B6D8E4F1A01}", dns.getGpoid());
        assertTrue(dns.isGpRule() && dns.isGpWFASRule() && !dns.isGpWFRule());
        assertEquals("Out", dns.getDirection());
        assertEquals("Block", dns.getAction());
        assertEquals("198.51.100.53, Any", dns.getRemoteAddress());
        assertEquals("53", dns.getRemotePort());
    }
}
