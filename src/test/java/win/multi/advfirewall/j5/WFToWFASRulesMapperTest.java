/*
 * Checks how the mapper turns the legacy firewall exceptions of one group policy object into
 * FirewallRule objects. mapped() runs the mapper and asserts that every rule is marked as a legacy
 * group policy rule with the expected gpoid. It renders each rule as one pipe-separated line in
 * the column order of its comment. The test then compares the count, the first nineteen lines and
 * a few chosen later lines, so the order in which the mapper emits rules is part of what is
 * tested.
 */
package win.multi.advfirewall.j5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import win.multi.WindowsAdvFirewallV1;

/** The legacy exceptions of the stand-in machine's group policy, mapped to rules. */
public class WFToWFASRulesMapperTest {

    private static final String GPO = "{5A1E3C11-7B2D-4F0A-9C3E-2B6D8E4F1A01}";

    /** name | profile | direction | protocol | application | service | local port | remote address | action | active | error */
    private static List<String> mapped() throws Exception {
        // Rules come back as a raw list of FirewallRule objects, which are cast one by one below.
        List rules = new WFToWFASRulesMapper(new WindowsAdvFirewallV1(), Arrays.asList(GPO)).retrieveRulesData();
        List<String> lines = new ArrayList<String>();
        for (Object o : rules) {
            FirewallRule r = (FirewallRule) o;
            assertTrue(r.isGpRule() && r.isGpWFRule() && GPO.equals(r.getGpoid()));
            // Null fields print as the word null through string concatenation, which the error
            // rows below rely on.
            lines.add(r.getName() + " | " + r.getProfiles() + " | " + r.getDirection() + " | " + r.getProtocol() + " | "
                    + r.getApplication() + " | " + r.getService() + " | " + r.getLocalPort() + " | " + r.getRemoteAddress()
                    + " | " + r.getAction() + " | " + r.getActive() + " | " + r.isError());
        }
        return lines;
    }

    @Test
    public void domainProfileExceptionsMapToRules() throws Exception {
        List<String> rules = mapped();
        assertEquals(37, rules.size());
        // The first nineteen lines are the Domain profile. A program entry gives two rules,
        // protocol 17 then 6, the numbers of UDP and TCP. A disabled entry maps to Block and
        // inactive. An entry that fails to map still gives its two rules, with null name, program
        // and remote address and the error flag set.
        assertEquals(Arrays.asList(
                "Sync tool | Domain | In | 17 | %ProgramFiles%\\Sync\\sync.exe | Any | Any | * | Allow | true | false",
                "Sync tool | Domain | In | 6 | %ProgramFiles%\\Sync\\sync.exe | Any | Any | * | Allow | true | false",
                "Report tool | Domain | In | 17 | C:\\Tools\\report.exe | Any | Any | 192.0.2.0/24 | Block | false | false",
                "Report tool | Domain | In | 6 | C:\\Tools\\report.exe | Any | Any | 192.0.2.0/24 | Block | false | false",
                "null | Domain | In | 17 | null | Any | Any | null | Block | false | true",
                "null | Domain | In | 6 | null | Any | Any | null | Block | false | true",
                "NetBIOS Datagram Service | Domain | In | 17 | Any | Any | 138 | localsubnet | Allow | true | false",
                "NetBIOS Name Service | Domain | In | 17 | Any | Any | 137 | localsubnet | Allow | true | false",
                "NetBIOS Session Service | Domain | In | 6 | Any | Any | 139 | localsubnet | Allow | true | false",
                "SMB over TCP | Domain | In | 6 | Any | Any | 445 | localsubnet | Allow | true | false",
                "Remote Desktop | Domain | In | 6 | Any | Any | 3389 | 192.0.2.7,192.0.2.8 | Allow | true | false",
                "Networking - Echo Request (ICMPv4-In) | Domain | In | 1 | Any | Any | Any | Any | Allow | true | false",
                "Networking - Echo Request (ICMPv6-In) | Domain | In | 58 | Any | Any | Any | Any | Allow | true | false",
                "Core Networking - Packet Too Big (ICMPv6-Out) | Domain | Out | 58 | Any | Any | Any | Any | Block | false | false",
                "Web server | Domain | In | 6 | Any | Any | 8080 | Any | Allow | true | false",
                "Name lookup | Domain | In | 17 | Any | Any | 5353 | 192.0.2.0/24 | Block | false | false",
                "Remote Administration (NP-In) | Domain | In | 6 | System | Any | 445 | * | Allow | true | false",
                "Remote Administration (RPC) | Domain | In | 6 | %SystemRoot%\\system32\\svchost.exe | * | Dynamic RPC | * | Allow"
                        + " | true | false",
                "Remote Administration (RPC-EPMAP) | Domain | In | 6 | %SystemRoot%\\system32\\svchost.exe | RPCSS | 135 | * | Allow"
                        + " | true | false"), rules.subList(0, 19));
        // Index 19 starts the Standard profile, right after the nineteen Domain lines, with the
        // same sync entry.
        assertEquals("Sync tool | Standard | In | 17 | %ProgramFiles%\\Sync\\sync.exe | Any | Any | * | Allow | true | false",
                rules.get(19));
        // Standard's FileAndPrint group is disabled, its RemoteDesktop group enabled
        assertEquals("SMB over TCP | Standard | In | 6 | Any | Any | 445 | localsubnet | Block | false | false", rules.get(26));
        assertEquals("Remote Desktop | Standard | In | 6 | Any | Any | 3389 | 192.0.2.7,192.0.2.8 | Allow | true | false",
                rules.get(27));
        // the port entry "5900:TCP:*:enabled:VNC:Remote viewer" skips the part before the name's colon
        assertEquals("Remote viewer | Standard | In | 6 | Any | Any | 5900 | Any | Allow | true | false", rules.get(33));
    }
}
