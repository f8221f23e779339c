/*
 * Drives the collector two ways. collect calls executeV2 in this process with NAME=value
 * parameters, while runner starts the collector runner class as a child Java process with
 * WINDOWS_MACHINE set to a machine folder and returns what it prints. rows and ruleNames turn the
 * four returned messages into lines of cells joined by ' | '. copyOfMachine gives a temporary copy
 * of stubs/windows whose files a test may edit before calling runner. The tests cover the printed
 * registration, parameter errors, each of the four tables, the rule filters and failures reported
 * as error messages.
 */
package win.multi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The collector's jobs, run as the host runs it, on the stand-in machine in stubs/windows. */
public class WindowsAdvFirewallV1Test {

    /**
     * The id expected in the next-to-last column of several policy rows of the profile and rule
     * tables.
     */
    static final String GPO = "{5A1E3C11-7B2D-4F0A-9C3E-2B6D8E4F1A01}";

    /** executeV2() with NAME=value parameters. */
    static Message[] collect(String... params) {
        WindowsAdvFirewallV1 collector = new WindowsAdvFirewallV1();
        for (String p : params) {
            // Splits at the first '=', so a value may itself hold '='. Repeating a name adds a
            // further value to it.
            collector.addParameterValue(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        }
        return collector.executeV2();
    }

    /** The table's data rows, each joined with " | ". */
    static List<String> rows(Message[] messages, int table) {
        // Four messages are the four tables; a parameter error comes back as one message, so this
        // check fails first.
        assertEquals("tables, not error messages", 4, messages.length);
        List<String> rows = new ArrayList<String>();
        // Element 0 of the data vector is skipped, and each later element is an Object[] of cells.
        for (Object row : messages[table].getDataVector().subList(1, messages[table].getDataVector().size())) {
            StringBuilder line = new StringBuilder();
            for (Object cell : (Object[]) row) {
                line.append(line.length() == 0 ? "" : " | ").append(cell);
            }
            rows.add(line.toString());
        }
        return rows;
    }

    /** The names of the rows of both rule tables that the parameters let through. */
    static List<String> ruleNames(String... params) {
        Message[] messages = collect(params);
        List<String> names = new ArrayList<String>();
        // Tables 2 and 3 are the service restriction and rule tables, in that order.
        for (int table = 2; table < 4; table++) {
            for (String row : rows(messages, table)) {
                names.add(row.substring(0, row.indexOf(" | ")));
            }
        }
        return names;
    }

    /** The runner as a child process, as the README starts it, on the given machine folder. */
    static String runner(File machine, String... params) throws Exception {
        List<String> command = new ArrayList<String>();
        // The same Java and class path as the test run, so the child finds the compiled collector
        // and the runner class.
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("com.ibm.jac.CollectorRunner");
        command.add("win.multi.WindowsAdvFirewallV1");
        for (String p : params) {
            command.add(p);
        }
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        // Points the collector at the machine folder whose files it reads, so edits made to a copy
        // show in the output.
        builder.environment().put("WINDOWS_MACHINE", machine.getAbsolutePath());
        Process process = builder.start();
        InputStream out = process.getInputStream();
        byte[] all = new byte[1 << 20];
        int length = 0;
        // Reads until end of stream or until the 1 MiB buffer is full. At that point a read of
        // zero bytes ends the loop.
        for (int n; (n = out.read(all, length, all.length - length)) > 0;) {
            length += n;
        }
        // The runner exits 0 even when the collector reports error messages, which the failure
        // test relies on.
        assertEquals(0, process.waitFor());
        return new String(all, 0, length, StandardCharsets.UTF_8);
    }

    /** A copy of the stand-in machine that a test may change. */
    static Path copyOfMachine() throws Exception {
        Path machine = Files.createTempDirectory("machine");
        // Copies only the folder's top-level entries, since Files.copy of a directory creates an
        // empty one.
        for (File f : new File("stubs/windows").listFiles()) {
            Files.copy(f.toPath(), machine.resolve(f.getName()));
        }
        return machine;
    }

    @Test
    public void runnerPrintsTheRegistrationAndTheTables() throws Exception {
        String out = runner(new File("stubs/windows"));
        assertTrue(out, out.contains("Description: Provides information about the Windows Vista Firewall"));
        assertTrue(out, out.contains("Release: 2\nCompatible OS: [Windows Vista]\nCompatible Java: [1.5]\n"
                + "Parameters: [FIREWALL_PROFILE, RULE_DIRECTION, RULE_PROTOCOL, RULE_LOCAL_PORT, RULE_REMOTE_PORT]"));
        assertTrue(out, out.contains("Table ADV_FW_SERVICES_V1: [SERVICE_NAME (type 12, length 50), IS_STARTED"));
        // Table data prints after '== name', with a line of column names and then the rows joined
        // by ' | '.
        assertTrue(out, out.contains("== ADV_FW_RULES_V1\nRULE_NAME | RULE_DESCRIPTION | RULE_DIRECTION"));
        assertTrue(out, out.contains("\nWindows Firewall | 1 | Automatic\n"));
    }

    @Test
    public void badParameterValuesComeBackAsOneErrorMessage() {
        // Each case is a parameter with one rejected value; the message is expected to echo both
        // the value and the parameter name.
        String[][] cases = { { "RULE_DIRECTION=Sideways", "Sideways", "RULE_DIRECTION" },
                { "RULE_PROTOCOL=Foo", "Foo", "RULE_PROTOCOL" }, { "RULE_LOCAL_PORT=70000", "70000", "RULE_LOCAL_PORT" },
                { "RULE_LOCAL_PORT=rpc", "rpc", "RULE_LOCAL_PORT" }, { "RULE_REMOTE_PORT=RPC", "RPC", "RULE_REMOTE_PORT" },
                { "FIREWALL_PROFILE=domain", "domain", "FIREWALL_PROFILE" },
                { "RULE_REMOTE_PORT=12345678901", "12345678901", "RULE_REMOTE_PORT" } };
        for (String[] c : cases) {
            Message[] messages = collect(c[0]);
            assertEquals(c[0], 1, messages.length);
            assertEquals("HCVHC0030E", messages[0].getName());
            assertEquals("An incorrect value " + c[1] + " for parameter " + c[2] + " was specified.", messages[0].getText());
        }
        // Two values break RULE_DIRECTION's count bound, so the message carries the whole vector
        // in the toString form that ParameterParser builds.
        Message[] twoDirections = collect("RULE_DIRECTION=In", "RULE_DIRECTION=Out");
        assertEquals("An incorrect value [In, Out] for parameter RULE_DIRECTION was specified.", twoDirections[0].getText());
    }

    @Test
    public void servicesTableHoldsTheTwoFirewallServices() throws Exception {
        assertEquals(java.util.Arrays.asList("Windows Firewall | 1 | Automatic", "IPsec Policy Agent | 0 | Manual"),
                rows(collect(), 0));
        Path machine = copyOfMachine();
        Path services = machine.resolve("services.txt");
        String text = new String(Files.readAllBytes(services), StandardCharsets.UTF_8);
        // Rewrites the tab-separated status and start type fields of both services, and expects
        // the started flag and start type columns to follow.
        text = text.replace("Running\tAuto", "Running\tDelayed").replace("Stopped\tManual", "Running\tDisabled");
        Files.write(services, text.getBytes(StandardCharsets.UTF_8));
        String out = runner(machine.toFile());
        assertTrue(out, out.contains("\nWindows Firewall | 1 | Automatic (Delayed Start)\nIPsec Policy Agent | 1 | Disabled\n"));
    }

    @Test
    public void profilesTableHoldsLocalAndGroupPolicyProfiles() {
        // Three local profiles with an empty GPO column and a final 0, then three policy rows
        // carrying a GPO id and a final 1.
        assertEquals(java.util.Arrays.asList("Domain Profile | 1 | 1 | 1 | -1 | -1 | -1 |  | 0",
                "Public Profile | 0 | 1 | 0 | -1 | -1 | -1 |  | 0", "Private Profile | 0 | 0 | 1 | -1 | -1 | -1 |  | 0",
                "Domain Profile | 0 | 1 | 0 | 0 | 1 | 0 | " + GPO + " | 1",
                "Domain Profile | 0 | 0 | 0 | -1 | -1 | 1 | {9E0B7D22-3C41-4A8F-B5D6-1F2E3A4B5C02} | 1",
                "Standard Profile | 0 | 1 | 0 | 0 | 1 | 0 | " + GPO + " | 1"), rows(collect(), 1));
    }

    @Test
    public void serviceRestrictionsTableTranslatesNamesAndJoinsAddresses() {
        // Rows keep %SystemRoot% unexpanded, show an empty description as an empty cell, and join
        // several addresses with ', '.
        assertEquals(java.util.Arrays.asList(
                "Windows Update service blocks inbound traffic | The Windows Update service takes no inbound connection. | In"
                        + " | %SystemRoot%\\system32\\svchost.exe | wuauserv | Any | 1 | 0 | Any | Any | Any | Any | Any | 0",
                "Firewall service (TCP-Out) |  | Out | %SystemRoot%\\system32\\svchost.exe | mpssvc | Any | 1 | 0 | TCP | Any"
                        + " | Any | Any | 443 | 0",
                "DHCP client (UDP-In) | The DHCP client takes its lease offers on port 68. | In | %SystemRoot%\\system32\\svchost.exe"
                        + " | dhcp | Any | 1 | 0 | UDP | 0.0.0.0, fe80::/64 | 68 | Any | Any | 0"), rows(collect(), 2));
    }

    @Test
    public void rulesTableMergesDefaultActiveAndGroupPolicyRules() {
        List<String> rows = rows(collect(), 3);
        // The rows checked below are picked by their position in this table.
        assertEquals(47, rows.size());
        // the default of CoreNet-DHCP-In is kept, the active rule of that value name is not
        assertEquals("Core Networking - DHCP (DHCP-In) | Allows DHCP messages for stateful auto-configuration. | In"
                + " | %SystemRoot%\\system32\\svchost.exe | dhcp | Any | 1 | 1 | UDP | Any | 68 | Any | 67 | 0 | Allow | 0 | 0 | 0"
                + " | null | 0", rows.get(2));
        // Across both rule tables only one name starts with Core Networking - DHCP, so the kept
        // default is not listed twice.
        assertEquals(1, ruleNames().stream().filter(n -> n.startsWith("Core Networking - DHCP")).count());
        // Quotes in the description stay as they are, and several addresses or ports are joined
        // with ', '.
        assertEquals("Block agent web access | Keeps the \"agent\" off the web | Out | C:\\Tools\\agent.exe | Any | Any | 1"
                + " | 0 | TCP | Any | Any | 192.0.2.0/255.255.255.0, 2001:db8::/32 | 80, 443 | 0 | Block | 0 | 0 | 0 | null | 0",
                rows.get(4));
        // an MUI name without a translation falls back to the registry value name
        assertTrue(rows.get(6).startsWith("Game-In |  | In | C:\\Games\\game.exe | Any | Private | 1 | 0 | Any |"));
        assertEquals("Policy HTTPS in | Web access set by policy | In | Any | Any | Domain | 1 | 0 | TCP | Any | 8443 | Any"
                + " | Any | 0 | Allow | 1 | 1 | 0 | " + GPO + " | 0", rows.get(44));
        // a policy rule's MUI name and description are translated too
        assertEquals("Remote Desktop (TCP-In) | Inbound rule for the Remote Desktop service to allow RDP traffic. [TCP 3389]"
                + " | In | System | Any | Domain | 1 | 0 | TCP | Any | 3389 | Any | Any | 0 | Allow | 1 | 1 | 0 | " + GPO + " | 0",
                rows.get(46));
    }

    @Test
    public void filtersNarrowTheRuleTablesAndSeveralValuesWidenThem() {
        List<String> all = ruleNames();
        // The lower-case value out is accepted and selects outbound rows from both rule tables in
        // table order. A name may appear twice.
        List<String> out = ruleNames("RULE_DIRECTION=out");
        assertEquals(java.util.Arrays.asList("Firewall service (TCP-Out)", "Block agent web access",
                "Core Networking - Packet Too Big (ICMPv6-Out)", "Core Networking - Packet Too Big (ICMPv6-Out)",
                "Policy blocks outside DNS"), out);
        // Both parameters must hold. The Windows Update row, whose protocol and profile are both
        // Any, passes both.
        List<String> tcp = ruleNames("RULE_PROTOCOL=TCP", "FIREWALL_PROFILE=Private");
        assertEquals(java.util.Arrays.asList("Windows Update service blocks inbound traffic", "Firewall service (TCP-Out)",
                "Remote Desktop (TCP-In)", "Block agent web access", "Game-In"), tcp);
        // Several values of one parameter widen it: the result keeps every TCP row and adds UDP
        // ones.
        List<String> tcpOrUdp = ruleNames("RULE_PROTOCOL=6", "RULE_PROTOCOL=UDP", "FIREWALL_PROFILE=Private");
        assertTrue(tcpOrUdp.containsAll(tcp) && tcpOrUdp.contains("DHCP client (UDP-In)") && tcpOrUdp.size() > tcp.size());
        // Policy HTTPS in has local port 8443 and remote port Any, so a port of Any meets a port
        // filter. Rows with other set ports drop out.
        List<String> ports = ruleNames("RULE_LOCAL_PORT=8443", "RULE_REMOTE_PORT=53");
        assertTrue(ports.contains("Policy HTTPS in") && ports.contains("Policy blocks outside DNS"));
        assertTrue(!ports.contains("Block agent web access") && !ports.contains("Web server (8080, 8081)"));
        assertTrue(all.size() > out.size() && all.containsAll(out));
    }

    @Test
    public void failuresComeBackAsErrorMessages() throws Exception {
        Path machine = copyOfMachine();
        Path registry = machine.resolve("registry.reg");
        String original = new String(Files.readAllBytes(registry), StandardCharsets.UTF_8);
        // Each case is text to find in registry.reg, its replacement and the error expected. The
        // three cases are a renamed key, a removed value, and a DWORD value turned into a string.
        String[][] cases = { { "PublicProfile]", "PublicProfileX]",
                "HCVHC0019W: The registry key HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters"
                        + "\\FirewallPolicy\\PublicProfile was not found in the Windows registry." },
                { "\"DisableNotifications\"=dword:00000001", "",
                        "HCVHC0020W: The value DisableNotifications does not exist for the key" },
                { "\"EnableFirewall\"=dword:00000000", "\"EnableFirewall\"=\"off\"",
                        "HCVHC0021W: An error occurred when attempting to read value off for the key" } };
        for (String[] c : cases) {
            // Each case starts again from the original file, so only one change is in force at a
            // time.
            Files.write(registry, original.replace(c[0], c[1]).getBytes(StandardCharsets.UTF_8));
            String out = runner(machine.toFile());
            assertTrue(out, out.contains("\nError message " + c[2]));
            // No table is printed once the collector reports an error.
            assertTrue(out, !out.contains("== ADV_FW"));
        }
        Files.write(registry, original.getBytes(StandardCharsets.UTF_8));
        // With the registry restored, removing profile.txt leads to the HCVHC0014E error from
        // CurrentFwProfile.vbs.
        Files.delete(machine.resolve("profile.txt"));
        String out = runner(machine.toFile());
        assertTrue(out, out.contains("\nError message HCVHC0014E: The CurrentFwProfile.vbs executable file returned the"
                + " following error message: The current firewall profile could not be read."));
    }
}
