/*
 * Holds the shared constants and lookup tables for a Windows Advanced Firewall collector: message
 * keys with their text templates, registry key paths, profile and rule labels, regular expressions
 * for policy entries, and a two-way mapping between IP protocol numbers and names. Static
 * initializers fill the message map, the protocol maps and the lists of predefined Rule objects
 * when the class loads. The rule lists take their protocol values from the name-to-number map, so
 * that map must be filled first, and the order of the static blocks ensures it. The helper methods
 * look up message text and protocols, build the header row of each result Message from the
 * collector's table columns, and probe a registry key, turning registry failures into a
 * CollectorException that carries a message key.
 */
package win.multi.advfirewall.j5;

import any.common.CollectorException;
import any.common.Logger;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import win.utils.NoSuchKeyException;
import win.utils.RegistryException;
import win.utils.RegistryKey;

/*
 * Contains utility methods and common constants used by various Windows Advanced Firewall collector classes.
 *
 */
public class Utils {
	/**
	 * Maps each message key to a text template. The numbered {0}, {1}, {2} placeholders line up by
	 * position with the Object[] arguments that checkRegistry passes next to the key.
	 */
	private static Map messagesMap = new HashMap();
	public static final String COLLECTOR_NAME = "win.multi.WindowsAdvFirewallV1";
	/**
	 * Passed as the catalog name with each key whenever this class builds a CollectorException.
	 */
	public final static String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

	/* ****************************************
	 * Common error and warning message keys
	 * **************************************** */
	public final static String HCVHC0000E = "HCVHC0000E";
	public final static String HCVHC0006E = "HCVHC0006E";
	public final static String HCVHC0007E = "HCVHC0007E";
	public final static String HCVHC0014E = "HCVHC0014E";
	public final static String HCVHC0030E = "HCVHC0030E";
	public final static String HCVHC0019W = "HCVHC0019W"; // Registry key not found in Windows registry.
	public final static String HCVHC0020W = "HCVHC0020W"; // Registy value not found for the given key in Windows registry.
	public final static String HCVHC0021W = "HCVHC0021W"; // Error occurred while reading the registry value in Windows registry.
	public final static String HCVHC0028W = "HCVHC0028W"; // An entry that is not valid was found in a file.

	/*
	 * Populate all the message keys with appropriate text.
	 */
	static {
		// Static initializers run in source order, and messagesMap was created above, so the map
		// is filled before any getMessage call can reach it.
		messagesMap.put(HCVHC0000E, "The {0} collector encountered an exception in the {1} method.  The following exception was not handled: {2}");
		messagesMap.put(HCVHC0006E, "An error occurred running the {0} command.");
		messagesMap.put(HCVHC0007E, "An error occurred while reading the output from the {0} command.");
		messagesMap.put(HCVHC0014E, "The {0} executable file returned the following error message: {1}.");
		messagesMap.put(HCVHC0030E, "An incorrect value {0} for parameter {1} was specified.");
		messagesMap.put(HCVHC0019W, "The registry key {0} was not found in the Windows registry.");
		messagesMap.put(HCVHC0020W, "The value {0} does not exist for the key {1} in the Windows registry.");
		messagesMap.put(HCVHC0021W, "An error occurred when attempting to read value {0} for the key {1} in the Windows registry.");
		messagesMap.put(HCVHC0028W, "An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.");
	}

	/* ****************************************
	 * Profiles, rules, services and registry keys
	 * **************************************** */
	public static final String DOMAIN_PROFILE = "Domain Profile";
	public static final String PUBLIC_PROFILE = "Public Profile";
	public static final String PRIVATE_PROFILE = "Private Profile";
	public static final String STANDARD_PROFILE = "Standard Profile";
	public static final String RULE_DIR_INBOUND = "In";
	public static final String RULE_DIR_OUTBOUND = "Out";
	public static final String RULE_ACTION_ALLOW = "Allow";
	public static final String RULE_ACTION_BLOCK = "Block";
	public static final String STARTUP_DISABLED = "Disabled";
	public static final String STARTUP_MANUAL = "Manual";
	public static final String STARTUP_AUTOMATIC = "Automatic";
	public static final String STARTUP_DELAYED = "Automatic (Delayed Start)";
	public static final String SERVICE_RESTRICTIONS_RULES = "Service Restrictions Rules";
	public static final String DEFAULT_FIREWALL_RULES = "Default firewall rules";
	public static final String ACTIVE_FIREWALL_RULES = "Active firewall rules";
	/**
	 * These are full paths that start with the hive name and hold single backslashes at runtime,
	 * unlike the group policy keys further down.
	 */
	public static final String DOMAIN_PROFILE_KEY = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\DomainProfile";
	public static final String PUBLIC_PROFILE_KEY = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\PublicProfile";
	/**
	 * Despite its constant name, this path reads the StandardProfile subkey, the same subkey named
	 * by STANDARDPROFILE.
	 */
	public static final String PRIVATE_PROFILE_KEY = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\StandardProfile";
	/**
	 * These two are relative paths with no hive prefix.
	 */
	public static final String ALLOWED_APPS_SUBKEY = "AuthorizedApplications\\List";
	public static final String ALLOWED_PORTS_SUBKEY = "GloballyOpenPorts\\List";
	public static final String SVC_RESTRICTIONS_KEY = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\RestrictedServices\\Static\\System";
	public static final String DEFAULT_RULES_KEY = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Defaults\\FirewallPolicy\\FirewallRules";
	public static final String ACTIVE_RULES_KEY = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\FirewallRules";
	public static final String GP_RULES_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Policies\\Microsoft";
	public static final String DISABLE_NOTIFICATIONS = "DisableNotifications";
	public static final String ENABLE_FIREWALL = "EnableFirewall";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String FIREWALL_SERVICE_SHORTNAME = "MpsSvc";
	public static final String IPSEC_SERVICE_SHORTNAME = "PolicyAgent";
	public static final String SCRIPT_GP_NAME = "GetGPOData.vbs";

	/* ****************************************
	 * Things for protocols
	 * **************************************** */

	private static Map protocolNumberNameMap = new HashMap();
	/**
	 * Maps a protocol name to a List of Integer numbers because one name can own several numbers.
	 * For example, "IPv6" maps to [43, 44] while the reverse map sends both numbers to "IPv6".
	 */
	private static Map protocolNameNumberMap = new HashMap();
	/**
	 * This package-private default serves as the fallback name in getProtocolName and as the
	 * initial protocol, service and application of a Rule.
	 */
	static final String PROTOCOL_ANY = "Any";

	/* ****************************************
	 * Constants
	 * **************************************** */

	/* General constants */
	public static final String PARAM_DOMAIN = "Domain";
	public static final String PARAM_PUBLIC = "Public";
	public static final String PARAM_PRIVATE = "Private";
	public static final String PARAM_STANDARD = "Standard";
	public static final String DOMAINPROFILE = "DomainProfile";
	public static final String STANDARDPROFILE = "StandardProfile";
	public static final String DEFAULT_INBOUND_ACTION = "DefaultInboundAction";
	public static final String DEFAULT_OUTBOUND_ACTION = "DefaultOutboundAction";
	public static final String DO_NOT_ALLOW_EXCEPTIONS = "DoNotAllowExceptions";
	public static final String ALLOW_INBOUND_ECHO_REQUEST = "AllowInboundEchoRequest";
	public static final String ALLOW_INBOUND_MASK_REQUEST = "AllowInboundMaskRequest";
	public static final String ALLOW_INBOUND_ROUTER_REQUEST = "AllowInboundRouterRequest";
	public static final String ALLOW_INBOUND_TIMESTAMP_REQUEST = "AllowInboundTimestampRequest";
	public static final String ALLOW_OUTBOUND_DESTINATION_UNREACHABLE = "AllowOutboundDestinationUnreachable";
	public static final String ALLOW_OUTBOUND_PACKET_TOO_BIG = "AllowOutboundPacketTooBig";
	public static final String ALLOW_OUTBOUND_PARAMETER_PROBLEM = "AllowOutboundParameterProblem";
	public static final String ALLOW_OUTBOUND_SOURCE_QUENCH = "AllowOutboundSourceQuench";
	public static final String ALLOW_OUTBOUND_TIME_EXCEEDED = "AllowOutboundTimeExceeded";
	public static final String ALLOW_REDIRECT = "AllowRedirect";
	public static final String ENABLED = "Enabled";
	public static final String LIST = "List";
	/**
	 * The doubled escapes leave two backslashes between each segment in the runtime string, and
	 * these keys have no hive prefix, so they differ in form from the keys above.
	 */
	public static final String GP_BASE_KEY = "SOFTWARE\\\\Policies\\\\Microsoft\\\\WindowsFirewall";
	public static final String DOMAIN_PROFILE_GP_KEY = "SOFTWARE\\\\Policies\\\\Microsoft\\\\WindowsFirewall\\\\DomainProfile";
	public static final String PUBLIC_PROFILE_GP_KEY = "SOFTWARE\\\\Policies\\\\Microsoft\\\\WindowsFirewall\\\\PublicProfile";
	public static final String PRIVATE_PROFILE_GP_KEY = "SOFTWARE\\\\Policies\\\\Microsoft\\\\WindowsFirewall\\\\PrivateProfile";
	public static final String STANDARD_PROFILE_GP_KEY = "SOFTWARE\\\\Policies\\\\Microsoft\\\\WindowsFirewall\\\\StandardProfile";
	public static final String GP_WFAS_KEY = "SOFTWARE\\\\Policies\\\\Microsoft\\\\WindowsFirewall\\\\FirewallRules";
	public static final String GP_RULES_SKEY_AUTHORIZEDAPPLICATIONS = "AuthorizedApplications";
	public static final String GP_RULES_SKEY_SERVICES = "Services";
	public static final String GP_RULES_SKEY_SERVICES_FILEANDPRINT = "FileAndPrint";
	public static final String GP_RULES_SKEY_SERVICES_REMOTEDESKTOP = "RemoteDesktop";
	public static final String GP_RULES_SKEY_SERVICES_UPNPFRAMEWORK = "UPnPFramework";
	public static final String GP_RULES_SKEY_ICMPSETTINGS = "IcmpSettings";
	public static final String GP_RULES_SKEY_GLOBALLY_OPEN_PORTS = "GloballyOpenPorts";
	public static final String GP_RULES_SKEY_REMOTE_ADMIN_SETTINGS = "RemoteAdminSettings";
	public static final String ERROR = "ERROR";
	/**
	 * Matches a whole entry of the form path:scope:status:remainder. The scope is either * or a
	 * comma-separated list of dotted IPv4 addresses, each with an optional slash and a run of
	 * digits 1 to 9. For example, "C:\app.exe:*:enabled:My App" matches, because the greedy first
	 * group backtracks until the scope and status fit.
	 */
	public static final String AUTHORIZEDAPPLICATIONS_REGEX = "(.+):((\\*)|((([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}(/[1-9]+){0,1})(\\,?))+)):(enabled|disabled):.+";
	public static final String SERVICES_REGEX = "((\\*)|(((([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}(/[1-9]+){0,1})|(localsubnet))(\\,){0,1})+))";
	/**
	 * Matches port:protocol:scope:status:remainder, where the protocol is exactly UDP or TCP in
	 * upper case. For example, "3389:TCP:*:enabled:Remote Desktop" matches, but "3389:tcp:..."
	 * does not.
	 */
	public static final String GLOBALLY_OPEN_PORTS_REGEX = "([0-9]+):(UDP|TCP):((\\*)|((([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}(/[1-9]+){0,1})(\\,?))+)):(enabled|disabled):.+";
	public static final String STATUS_ENABLED = "enabled";
	public static final boolean IS_GPO = false;
	/**
	 * Lists only the domain and standard group policy keys; the public and private keys above are
	 * not in it.
	 */
	public static final String[] WF_PROFILES = { DOMAIN_PROFILE_GP_KEY, STANDARD_PROFILE_GP_KEY };
	/**
	 * These two separators are plain strings, so "||" contains characters that carry meaning if
	 * the string is ever used as a regex.
	 */
	public static final String SEP_RULES = "||";
	public static final String SEP_PROP = "=";
	/* Lists of Objects for Rule Details */
	public static ArrayList FILEANDPRINT_LIST = new ArrayList();
	/**
	 * These rule lists are static and non-final and are filled by the static block below. Anything
	 * that adds to them changes the data that every user of the class sees.
	 */
	public static ArrayList REMOTEDESKTOP_LIST = new ArrayList();
	public static ArrayList UPNPFRAMEWORK_LIST = new ArrayList();
	public static ArrayList REMOTE_ADMIN_SETTINGS_LIST = new ArrayList();
	/**
	 * The final modifier fixes only the reference; the list contents are filled at class load and
	 * stay mutable.
	 */
	public static final List ALLOW_INBOUND_ECHO_REQUEST_LIST = new ArrayList();
	public static final List ALLOW_INBOUND_ROUTER_REQUEST_LIST = new ArrayList();
	public static final List ALLOW_INBOUND_MASK_REQUEST_LIST = new ArrayList();
	public static final List ALLOW_INBOUND_TIMESTAMP_REQUEST_LIST = new ArrayList();
	public static final List ALLOW_REDIRECT_LIST = new ArrayList();
	public static final List ALLOW_OUTBOUND_DESTINATION_UNREACHABLE_LIST = new ArrayList();
	public static final List ALLOW_OUTBOUND_PACKET_TOO_BIG_LIST = new ArrayList();
	public static final List ALLOW_OUTBOUND_PARAMETER_PROBLEM_LIST = new ArrayList();
	public static final List ALLOW_OUTBOUND_SOURCE_QUENCH_LIST = new ArrayList();
	public static final List ALLOW_OUTBOUND_TIME_EXCEEDED_LIST = new ArrayList();
    /**
     * Keyword port values that are accepted as local ports in addition to numbers. This list is
     * filled by the static block that follows.
     */
    public static List validLocalPorts = new ArrayList();
    static {
        validLocalPorts.add("RPC");
        validLocalPorts.add("RPC-EPMap");
        validLocalPorts.add("Teredo");
        validLocalPorts.add("IPHTTPS");
    }
	/* ****************************************
	 * Log instance
	 * **************************************** */
	private static Logger log = null;

	/**
	 * Contains information about the firewall rules and the functionality to
	 * return the key rule fields.
	 */

	public static class Rule {
		/**
		 * A Rule has no setters, so its fields are fixed at construction. Protocol, service and
		 * application start as "Any", port starts as null, and a rule is inbound unless the
		 * boolean constructor says otherwise.
		 */
		private String name = null;
		private String protocol = PROTOCOL_ANY;
		private String port = null;
		private String service = PROTOCOL_ANY;
		private String application = PROTOCOL_ANY;
		private boolean isInbound = true;

		/**
		 * Used for port-based rules. Service and application stay "Any", and the rule counts as
		 * inbound.
		 */
		public Rule(String name, String protocol, String port) {
			this.name = name;
			this.protocol = protocol;
			this.port = port;
		}

		/**
		 * Used for ICMP rules whose direction matters; passing false marks the rule as outbound.
		 * Port stays null.
		 */
		public Rule(String name, String protocol, boolean isInbound) {
			this.name = name;
			this.protocol = protocol;
			this.isInbound = isInbound;
		}

		/**
		 * Used for inbound ICMP rules that have no port. The port stays null.
		 */
		public Rule(String name, String protocol) {
			this.name = name;
			this.protocol = protocol;
		}

		/**
		 * The only constructor that sets service and application. These can be free text, such as
		 * "*" or a path that holds an environment variable.
		 */
		public Rule(String name, String protocol, String port, String service, String application) {
			this.name = name;
			this.protocol = protocol;
			this.port = port;
			this.service = service;
			this.application = application;
		}

		public String getProtocol() {
			return protocol;
		}

		public String getPort() {
			return port;
		}

		public String getService() {
			return service;
		}

		public String getApplication() {
			return application;
		}

		public String getName() {
			return name;
		}

		public boolean isInbound() {
			return isInbound;
		}
	}

	static {
		// Initialize the log.
        log = Logger.getInstance();

		// These locals are used as keys in both maps, so the name-to-number lookups further down
		// find exactly the same spelling.
		final String ICMPV4 = "ICMPv4";
		final String ICMPV6 = "ICMPv6";
		final String UDP = "UDP";
		final String TCP = "TCP";

		// Initialize protocol terms
		protocolNumberNameMap.put(new Integer(0), "HOPOPT");
		// The numbers follow the IANA assigned protocol numbers. Numbers that are not listed here
		// fall back to "Any" in getProtocolName.
		protocolNumberNameMap.put(new Integer(1), ICMPV4);
		protocolNumberNameMap.put(new Integer(6), TCP);
		protocolNumberNameMap.put(new Integer(8), "EGP");
		protocolNumberNameMap.put(new Integer(17), UDP);
		protocolNumberNameMap.put(new Integer(20), "HMP");
		protocolNumberNameMap.put(new Integer(22), "XNS IDP");
		protocolNumberNameMap.put(new Integer(27), "RDP");
		protocolNumberNameMap.put(new Integer(43), "IPv6");
		protocolNumberNameMap.put(new Integer(44), "IPv6");
		protocolNumberNameMap.put(new Integer(47), "GRE");
		protocolNumberNameMap.put(new Integer(50), "IPsec ESP");
		protocolNumberNameMap.put(new Integer(51), "IPsec AH");
		protocolNumberNameMap.put(new Integer(58), ICMPV6);
		protocolNumberNameMap.put(new Integer(59), "IPv6NoNxt");
		protocolNumberNameMap.put(new Integer(60), "IPv6Opts");
		protocolNumberNameMap.put(new Integer(66), "RVD");
		protocolNumberNameMap.put(new Integer(115), "L2TP");

		// Each name gets its own new list, so changing one name's list cannot affect another
		// entry.
		List l = new ArrayList();
		l.add(new Integer(0));
		protocolNameNumberMap.put("HOPOPT", l);

		l = new ArrayList();
		l.add(new Integer(1));
		protocolNameNumberMap.put(ICMPV4, l);

		l = new ArrayList();
		l.add(new Integer(6));
		protocolNameNumberMap.put(TCP, l);

		l = new ArrayList();
		l.add(new Integer(8));
		protocolNameNumberMap.put("EGP", l);

		l = new ArrayList();
		l.add(new Integer(17));
		protocolNameNumberMap.put(UDP, l);

		l = new ArrayList();
		l.add(new Integer(20));
		protocolNameNumberMap.put("HMP", l);

		l = new ArrayList();
		l.add(new Integer(22));
		protocolNameNumberMap.put("XNS IDP", l);

		l = new ArrayList();
		l.add(new Integer(27));
		protocolNameNumberMap.put("RDP", l);

		// Both numbers go into one list so the reverse lookup of "IPv6" returns 43 and 44.
		l = new ArrayList();
		l.add(new Integer(43));
		l.add(new Integer(44));
		protocolNameNumberMap.put("IPv6", l);

		l = new ArrayList();
		l.add(new Integer(47));
		protocolNameNumberMap.put("GRE", l);

		l = new ArrayList();
		l.add(new Integer(50));
		protocolNameNumberMap.put("IPsec ESP", l);

		l = new ArrayList();
		l.add(new Integer(51));
		protocolNameNumberMap.put("IPsec AH", l);

		l = new ArrayList();
		l.add(new Integer(58));
		protocolNameNumberMap.put(ICMPV6, l);

		l = new ArrayList();
		l.add(new Integer(59));
		protocolNameNumberMap.put("IPv6NoNxt", l);

		l = new ArrayList();
		l.add(new Integer(60));
		protocolNameNumberMap.put("IPv6Opts", l);

		l = new ArrayList();
		l.add(new Integer(66));
		protocolNameNumberMap.put("RVD", l);

		l = new ArrayList();
		l.add(new Integer(115));
		protocolNameNumberMap.put("L2TP", l);

		/* ****************************************
		 * List Rule objects for rules details
		 * **************************************** */

		// Convert protocol numbers to String values
		String icmpv4Protocol = ((ArrayList) protocolNameNumberMap.get(ICMPV4)).get(0).toString();
		// Each lookup takes the first number for the name and turns it into decimal text. For
		// example, TCP maps to [6] and becomes "6", so Rule.getProtocol returns a number as text,
		// not a name. If one of these names were absent, get would return null and class loading
		// would fail with ExceptionInInitializerError.
		String icmpv6Protocol = ((ArrayList) protocolNameNumberMap.get(ICMPV6)).get(0).toString();
		String udpProtocol = ((ArrayList) protocolNameNumberMap.get(UDP)).get(0).toString();
		String tcpProtocol = ((ArrayList) protocolNameNumberMap.get(TCP)).get(0).toString();

		// File and Printer Sharing

		FILEANDPRINT_LIST.add(new Rule("NetBIOS Datagram Service", udpProtocol, "138"));
		// Ports are stored as text so that a non-numeric port, such as "Dynamic RPC" below, can
		// share the same field.
		FILEANDPRINT_LIST.add(new Rule("NetBIOS Name Service", udpProtocol, "137"));
		FILEANDPRINT_LIST.add(new Rule("NetBIOS Session Service", tcpProtocol, "139"));
		FILEANDPRINT_LIST.add(new Rule("SMB over TCP", tcpProtocol, "445"));

		// Remote Desktop
		REMOTEDESKTOP_LIST.add(new Rule("Remote Desktop", tcpProtocol, "3389"));

		// UPnP Framework
		UPNPFRAMEWORK_LIST.add(new Rule("SSDP Component of UPnP Framework", udpProtocol, "1900"));
		UPNPFRAMEWORK_LIST.add(new Rule("UPnP Framework over TCP", tcpProtocol, "2869"));

		// Remote Admin Settings
		// Parameters: Name, Protocol, Port, Service, Application
		REMOTE_ADMIN_SETTINGS_LIST.add(new Rule("Remote Administration (NP-In)", tcpProtocol, "445", "Any", "System"));
		// The port here is the label "Dynamic RPC" rather than a number, and the service is "*",
		// so code that reads these rules cannot assume the port is numeric.
		REMOTE_ADMIN_SETTINGS_LIST.add(new Rule("Remote Administration (RPC)", tcpProtocol, "Dynamic RPC", "*", "%SystemRoot%\\system32\\svchost.exe"));
		REMOTE_ADMIN_SETTINGS_LIST.add(new Rule("Remote Administration (RPC-EPMAP)", tcpProtocol, "135", "RPCSS", "%SystemRoot%\\system32\\svchost.exe"));

		// Allow Local Firewall Rules
		// Parameters: Name, Protocol
		ALLOW_INBOUND_ECHO_REQUEST_LIST.add(new Rule("Networking - Echo Request (ICMPv4-In)", icmpv4Protocol));
		// A single list can hold both the ICMPv4 and ICMPv6 variants of one setting, each with its
		// own protocol number.
		ALLOW_INBOUND_ECHO_REQUEST_LIST.add(new Rule("Networking - Echo Request (ICMPv6-In)", icmpv6Protocol));

		ALLOW_INBOUND_ROUTER_REQUEST_LIST.add(new Rule("Networking - Router Solicitation (ICMPv4-In)", icmpv4Protocol));

		ALLOW_INBOUND_MASK_REQUEST_LIST.add(new Rule("Networking - Address Mask Request (ICMPv4-In)", icmpv4Protocol));
		
		ALLOW_INBOUND_TIMESTAMP_REQUEST_LIST.add(new Rule("Networking - Timestamp Request (ICMPv4-In)", icmpv4Protocol));
		
		ALLOW_REDIRECT_LIST.add(new Rule("Networking - Redirect (ICMPv4-In)", icmpv4Protocol));
		ALLOW_REDIRECT_LIST.add(new Rule("Networking - Redirect (ICMPv6-In)", icmpv6Protocol));
		// The outbound variants use the boolean constructor with false, so isInbound tells these
		// entries apart from the inbound ones with the same protocol.
		ALLOW_REDIRECT_LIST.add(new Rule("Networking - Redirect (ICMPv6-Out)", icmpv6Protocol, false));
		ALLOW_REDIRECT_LIST.add(new Rule("Networking - Redirect (ICMPv4-Out)", icmpv4Protocol, false));

		// Every rule in the outbound lists is built with false, because the default direction is
		// inbound.
		ALLOW_OUTBOUND_DESTINATION_UNREACHABLE_LIST.add(new Rule("Core Networking - Destination Unreachable (ICMPv6-Out)", icmpv6Protocol, false));
		ALLOW_OUTBOUND_DESTINATION_UNREACHABLE_LIST.add(new Rule("Networking - Destination Unreachable (ICMPv4-Out)", icmpv4Protocol, false));

		ALLOW_OUTBOUND_PACKET_TOO_BIG_LIST.add(new Rule("Core Networking - Packet Too Big (ICMPv6-Out)", icmpv6Protocol, false));
		
		ALLOW_OUTBOUND_PARAMETER_PROBLEM_LIST.add(new Rule("Core Networking - Parameter Problem (ICMPv6-Out)", icmpv6Protocol, false));
		ALLOW_OUTBOUND_PARAMETER_PROBLEM_LIST.add(new Rule("Networking - Parameter Problem (ICMPv4-Out)", icmpv4Protocol, false));

		ALLOW_OUTBOUND_SOURCE_QUENCH_LIST.add(new Rule("Networking - Source Quench (ICMPv4-Out)", icmpv4Protocol, false));
		
		ALLOW_OUTBOUND_TIME_EXCEEDED_LIST.add(new Rule("Core Networking - Time Exceeded (ICMPv6-Out)", icmpv6Protocol, false));
		ALLOW_OUTBOUND_TIME_EXCEEDED_LIST.add(new Rule("Networking - Time Exceeded (ICMPv4-Out)", icmpv4Protocol, false));

	}

	/*
	 * Returns the name of the protocol given the protocol number, or "Any"
	 * when the number is not known.
	 */
	public static String getProtocolName(int protocolNumber) {
		// Boxes the int to match the Integer keys. For example, 17 returns "UDP" and 44 returns
		// "IPv6", while 99 is not in the map and returns "Any".
		String s = (String) protocolNumberNameMap.get(new Integer(protocolNumber));
		if (s == null) {
			s = PROTOCOL_ANY;
		}
		return s;
	}

	/*
	 * Returns a list of the protocol numbers given the protocol name.
	 */
	public static List getProtocols(String protocolName) {
		// The lookup is case-sensitive, so "tcp" finds nothing. An unknown name is logged as a
		// warning and returns null, which callers must check. A hit returns the list stored in the
		// map, so changing it changes the map.
		List l = (List) protocolNameNumberMap.get(protocolName);
		if (l == null) {
			log.warn("Protocol name not found: " + protocolName);
		}
		return l;
	}

	/**
	 * Returns the message text for the given message key, or an empty string
	 * if the key is unknown.
	 * @param messageId message key
	 * @return Message text
	 */
	public static String getMessage(String messageId) {
		// Any key without a template, null included, gives "", so a CollectorException built from
		// this text may carry an empty message.
		return messagesMap.get(messageId) != null ? messagesMap.get(messageId).toString() : "";
	}

	/**
	 * Set up the data structure for this collector, and return it. This just
	 * makes a Message element for each collection table that corresponds to a
	 * JAC table that is specified in the collector descriptor definition for
	 * this class.
	 */
	public static Message[] prepareReturnMessages(CollectorV2 c, String[] messageNames) {
		// Pairs messageNames[i] with the collector's i-th table by position, so the collector must
		// have at least as many tables as names. Otherwise the tab[i] access throws
		// ArrayIndexOutOfBoundsException.
		Message ret[] = new Message[messageNames.length];
		CollectorV2.CollectorTable tab[] = c.getTables();
		Vector cols[] = new Vector[messageNames.length];
		// This one inits the return array with a namespace and a first entry
		// which is itself an array of Strings where every entry is a string
		// representation of the column name for the specific table that is being
		// assembled.
		for (int i = 0; i < messageNames.length; i++) {
			ret[i] = new Message(messageNames[i]);

			// fill out the very first array in the vector and make that a
			// string[], so that it looks to the outside world as just like 1
			// string[] is a row, where the columns are well, each column
			// (duh!).
			cols[i] = tab[i].getColumns();
			// Copies each Column's name into a String[] header row. For a table with columns A, B
			// and C, the first element of the data vector becomes {"A", "B", "C"}, and data rows
			// added later follow it.
			String temp[] = new String[cols[i].size()];
			for (int j = 0; j < cols[i].size(); j++) {
				temp[j] = ((CollectorV2.CollectorTable.Column) cols[i].elementAt(j)).getName();
			}
			ret[i].getDataVector().addElement(temp);
		}
		return ret;
	}

	/*
	* Verifies that the key exists and can be read. If it does not exist or
	* cannot be read, a CollectorException is thrown.
	*/
	public static void checkRegistry(String key, CollectorV2 c) throws CollectorException {
		RegistryKey registryKey = null;
		String methodName = "checkRegistry";

		log.debug("registryKey=" + registryKey);
		int numberSubkeys = 0;

		try {
			// Opening the key and reading its subkey count makes the registry layer actually reach
			// the key. The count is only logged, and a successful probe just returns.
			registryKey = new RegistryKey(key);
			numberSubkeys = registryKey.getNumberSubkeys();
			log.debug("numberSubkeys=" + numberSubkeys);
		} catch (NoSuchKeyException e) {
			log.error("Error occured in retrieveRules: " + e);
			// A missing key becomes a warning-level key, HCVHC0019W, whose single argument fills
			// {0} with the key path.
			throw new CollectorException(HCVHC0019W, COMMON_MESSAGE_CATALOG, getMessage(HCVHC0019W), new Object[] { key });
		} catch (RegistryException rE) {
			log.error("Error occured in " + methodName + ": " + rE);
			// Any other registry failure is first reported through the collector's stackTrace. It
			// is then wrapped as HCVHC0000E, with the collector name, this method name and the
			// exception class name filling {0}, {1} and {2}.
			c.stackTrace(rE, Utils.class.getName(), methodName);
			throw new CollectorException(Utils.HCVHC0000E, Utils.COMMON_MESSAGE_CATALOG, Utils.getMessage(Utils.HCVHC0000E), new Object[] { Utils.COLLECTOR_NAME, methodName, rE.getClass().getName() });
		}

	}
}
