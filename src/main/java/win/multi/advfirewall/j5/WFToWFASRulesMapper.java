package win.multi.advfirewall.j5;

import any.common.CollectorException;
import any.common.Logger;
import any.common.ParseException;
import any.common.PropertiesRuntimeParser;
import any.common.PropertiesRuntimeParser.Node;
import any.common.ScriptRuntime;

import com.ibm.jac.CollectorV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Mapper of WF rules to WFAS Rules
public class WFToWFASRulesMapper {

	private CollectorV2 parentCollector;
	private List gpoList = new ArrayList();
	private Logger log = Logger.getInstance();

	public WFToWFASRulesMapper(CollectorV2 caller, List gpoList) {
		this.parentCollector = caller;
		this.gpoList = gpoList;
	}

	/**
	 * Maps exceptions of type "Authorized Applications" to FirewallRules
	 * (one UDP and one TCP rule per entry) and adds the entries to rules.
	 *
	 * @param node
	 *            PROPERTIES data node
	 * @param gpoName
	 *            file name
	 * @param profile
	 *            "Domain" or "Standard"
	 * @param rules
	 *            a list of FirewallRule objects
	 */
	private List mapInboundProgramExceptions(Node node, String gpoName,
			String profile, List rules) {
		Set properties = node.getProperties();
		short enabledVal = (-1);
		List rulesList = new ArrayList();

		for (Iterator iter = properties.iterator(); iter.hasNext();) {
			String property = (String) iter.next();
			log.debug("property = " + property);
			String ruleString = node.getProperty(property);
			log.debug("ruleString = " + ruleString);

			if (property.endsWith("Enabled")) {
				// Short.parseShort throws NumberFormatException on a non-numeric value, and that
				// aborts the whole mapping.
				enabledVal = Short.parseShort(ruleString);
				continue;
			}
			// Each authorized application yields a UDP and a TCP rule, identical except for the
			// protocol.
			FirewallRule udpRule = new FirewallRule(gpoName, true);
			FirewallRule tcpRule = new FirewallRule(gpoName, true);

			udpRule.setDirection("In");
			tcpRule.setDirection("In");
			udpRule.setProfiles(profile);
			tcpRule.setProfiles(profile);
			udpRule.setLocalAddress("Any");
			tcpRule.setLocalAddress("Any");
			udpRule.setLocalPort("Any");
			tcpRule.setLocalPort("Any");
			udpRule.setRemotePort("Any");
			tcpRule.setRemotePort("Any");
			udpRule.setService("Any");
			tcpRule.setService("Any");
			udpRule.setProtocol(Utils.getProtocols("UDP").get(0).toString());
			tcpRule.setProtocol(Utils.getProtocols("TCP").get(0).toString());
			// The expected form is path:scope:status:name. Scope is "*" or a comma list of dotted
			// IPv4 addresses, each with an optional /mask of digits 1-9. Status must be lower-case
			// enabled or disabled.
			boolean isMatch = ruleString
					.matches("(.+):((\\*)|((([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}(/[1-9]+){0,1})(\\,?))+)):(enabled|disabled):.+");
			log.debug("isMatch=" + isMatch);

			if (isMatch) {
				String tempString = ruleString.replaceAll(":", "");
				// The regex guarantees three separator colons after the path (before scope, status
				// and name), so subtracting 3 leaves the colons inside the path. For
				// "C:\app.exe:*:enabled:App" there are 4 colons, which gives 1, so the path ends
				// at the second colon. A path with no colon gives 0 and ends at the first one. A
				// colon inside the name raises the count, so the drive letter's colon is also
				// known by its place right after the first character.
				int numColons = ruleString.length() - tempString.length() - 3;
				int pathIndex = ruleString.indexOf(":", 0);

				// the path itself contains a colon (drive letter)
				if (numColons >= 1 && pathIndex == 1)
					pathIndex = ruleString.indexOf(":", pathIndex + 1);

				String path = ruleString.substring(0, pathIndex);
				log.debug("path=" + path);

				String remainString = ruleString.substring(pathIndex + 1,
						ruleString.length());
				int scopeIndex = remainString.indexOf(":");
				String scope = remainString.substring(0, scopeIndex);
				log.debug("scope=" + scope);

				remainString = remainString.substring(scopeIndex + 1,
						remainString.length());
				int statusIndex = remainString.indexOf(":");
				String status = remainString.substring(0, statusIndex);
				log.debug("status=" + status);

				remainString = remainString.substring(statusIndex + 1,
						remainString.length());
				String nameRule = remainString;
				log.debug("nameRule=" + nameRule);
				String action = status.equalsIgnoreCase("enabled") ? "Allow"
						: "Block";
				log.debug("action=" + action);
				udpRule.setAction(action);
				tcpRule.setAction(action);
				udpRule.setApplication(path);
				tcpRule.setApplication(path);
				udpRule.setRemoteAddress(scope);
				tcpRule.setRemoteAddress(scope);
				udpRule.setName(nameRule);
				tcpRule.setName(nameRule);
			} else {
				log.error("Error parsing " + ruleString);
				parentCollector.logMessage(
						"HCVHC0028W",
						"com.ibm.jac.msg.CollectorMessages",
						"An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.",
						new Object[] { gpoName, ruleString });
				udpRule.setError(true);
				tcpRule.setError(true);
			}
			rulesList.add(udpRule);
			rulesList.add(tcpRule);
		}

		// Activation runs as a second pass because the Enabled property can come after the entries
		// in set iteration, so enabledVal is only final once the loop ends.
		if (rulesList.size() > 0) {
			for (Iterator iter = rulesList.iterator(); iter.hasNext();) {
				FirewallRule rule = (FirewallRule) iter.next();

				// A rule becomes active only when the profile's Enabled flag is exactly 1 and its
				// action is Allow. If there is no Enabled property, enabledVal stays -1 and
				// nothing is activated.
				if (enabledVal == 1 && !rule.isError()) {
					if (rule.getAction().equals("Allow"))
						rule.setActive(true);
				}

				// Error rules never had an action set during parsing, so they are given Block
				// here.
				if (rule.isError())
					rule.setAction("Block");
			}
			rules.addAll(rulesList);
		}
		// This is the caller's list with the new rules appended, not a new list.
		return rules;
	}

	/**
	 * Retrieves the exception data of every WF profile and maps it to
	 * FirewallRule objects.
	 *
	 * @return a list of FirewallRule objects
	 * @throws CollectorException
	 *             on error
	 */
	public List retrieveRulesData() throws CollectorException {
		List rules = new ArrayList();

		// Every profile is queried for all five exception kinds in this fixed order, and the rules
		// are appended in that order.
		for (int i = 0; i < Utils.WF_PROFILES.length; i++) {
			String registryKeyName = Utils.WF_PROFILES[i];
			retrieveException(rules, registryKeyName, "AuthorizedApplications");
			retrieveException(rules, registryKeyName, "Services");
			retrieveException(rules, registryKeyName, "IcmpSettings");
			retrieveException(rules, registryKeyName, "GloballyOpenPorts");
			retrieveException(rules, registryKeyName, "RemoteAdminSettings");
		}

		return rules;
	}

	/**
	 * Maps the exceptions of type 'Inbound Port Exception' to FirewallRule and
	 * adds them to rules
	 *
	 * @param node
	 * @param gpoName
	 * @param profile
	 * @param rules
	 */
	private void mapInboundPortExceptions(Node node, String gpoName,
			String profile, List rules) {
		Set properties = node.getProperties();
		short enabledVal = (-1);
		List rulesList = new ArrayList();

		for (Iterator iter = properties.iterator(); iter.hasNext();) {
			String property = (String) iter.next();
			log.debug("property = " + property);
			String ruleString = node.getProperty(property);
			log.debug("ruleString = " + ruleString);

			if (property.endsWith("Enabled")) {
				enabledVal = Short.parseShort(ruleString);
				continue;
			}

			FirewallRule rule = new FirewallRule(gpoName, true);
			rule.setDirection("In");
			rule.setProfiles(profile);
			rule.setRemotePort("Any");
			rule.setService("Any");
			rule.setApplication("Any");
			rule.setLocalAddress("Any");

			// Everything up to the first "=" is dropped. If there is no "=", indexOf returns -1
			// and the whole string is kept.
			int index = ruleString.indexOf("=");
			ruleString = ruleString.substring(index + 1, ruleString.length());
			// The expected form is port:protocol:scope:status:name, where protocol is only UDP or
			// TCP in upper case.
			boolean isMatch = ruleString
					.matches("([0-9]+):(UDP|TCP):((\\*)|((([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}(/[1-9]+){0,1})(\\,?))+)):(enabled|disabled):.+");
			log.debug("isMatch=" + isMatch);

			if (isMatch) {
				int colonIndex = ruleString.indexOf(":");
				String port = ruleString.substring(0, colonIndex);
				log.debug("port=" + port);

				String temp = ruleString.substring(colonIndex + 1, ruleString
						.length());
				colonIndex = temp.indexOf(":");
				String transProtocol = temp.substring(0, colonIndex); // either
				// TCP
				// or UDP
				log.debug("transport=" + transProtocol);

				temp = temp.substring(colonIndex + 1, temp.length());
				colonIndex = temp.indexOf(":");
				String scope = temp.substring(0, colonIndex);
				log.debug("scope=" + scope);

				temp = temp.substring(colonIndex + 1, temp.length());
				colonIndex = temp.indexOf(":");
				String status = temp.substring(0, colonIndex);
				temp = temp.substring(colonIndex + 1, temp.length());
				log.debug("status=" + status);
				String action = status.equalsIgnoreCase("enabled") ? "Allow"
						: "Block";
				log.debug("action=" + action);
				rule.setAction(action);

				colonIndex = temp.indexOf(":"); // skip up to the next colon, if any
				temp = temp.substring(colonIndex + 1, temp.length());

				String nameRule = temp;
				log.debug("nameRule=" + nameRule);
				rule.setName(nameRule);

				if (transProtocol.equalsIgnoreCase("UDP")) {
					rule.setProtocol(Utils.getProtocols("UDP").get(0)
							.toString());
				} else if (transProtocol.equalsIgnoreCase("TCP")) {
					rule.setProtocol(Utils.getProtocols("TCP").get(0)
							.toString());
				} else {
					rule.setProtocol(transProtocol); // otherwise use the
													 // value as is
				}
				// Here a "*" scope is stored as "Any", while any address list is kept verbatim.
				rule.setRemoteAddress(scope.equals("*") ? "Any" : scope);
				rule.setLocalPort(port);
			} else { // Normally should not happen, add an entry with Any
					 // values and mark it as an error
				rule.setRemoteAddress("Any");
				rule.setLocalPort("Any");
				// An unparsable port entry is recorded with the HOPOPT protocol and Any addresses
				// and ports.
				rule.setProtocol(Utils.getProtocols("HOPOPT").get(0).toString());
				rule.setLocalAddress("Any");
				log.error("Error parsing " + ruleString);
				parentCollector
						.logMessage(
								"HCVHC0028W",
								"com.ibm.jac.msg.CollectorMessages",
								"An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.",
								new Object[] { gpoName, ruleString });
				rule.setError(true);
				rule.setActive(false); // by default disabled, if there's an
									   // error in parsing
			}
			rulesList.add(rule);
		}

		if (rulesList.size() > 0) {
			for (Iterator iter = rulesList.iterator(); iter.hasNext();) {
				FirewallRule rule = (FirewallRule) iter.next();

				// Only non-error Allow rules are activated, and only when Enabled is 1. This
				// mirrors the program exception pass.
				if (enabledVal == 1 && !rule.isError()) {
					if (rule.getAction().equals("Allow"))
						rule.setActive(true);
				}

				if (rule.isError())
					rule.setAction("Block");
			}
			rules.addAll(rulesList);
		}
	}

	/**
	 * Maps the "Allow ICMP Exceptions" to Firewall Rules.
	 *
	 * @param node
	 *            data from registry
	 * @param profile
	 *            Domain or Standard
	 * @param gpoName
	 *            File name
	 * @param rules
	 *            a list of FirewallRule objects
	 */
	private void mapAllowICMPException(Node node, String gpoName,
			String profile, List rules) {
		Set properties = node.getProperties();
		List rulesList = new ArrayList();
		for (Iterator iter = properties.iterator(); iter.hasNext();) {
			List masterList = null;
			String property = (String) iter.next();
			log.debug("property=" + property);
			String value = node.getProperty(property);

			if (property.endsWith("AllowInboundEchoRequest")) {
				masterList = Utils.ALLOW_INBOUND_ECHO_REQUEST_LIST;
			} else if (property.endsWith("AllowInboundMaskRequest")) {
				masterList = Utils.ALLOW_INBOUND_MASK_REQUEST_LIST;
			} else if (property.endsWith("AllowInboundRouterRequest")) {
				masterList = Utils.ALLOW_INBOUND_ROUTER_REQUEST_LIST;
			} else if (property.endsWith("AllowInboundTimestampRequest")) {
				masterList = Utils.ALLOW_INBOUND_TIMESTAMP_REQUEST_LIST;
			} else if (property.endsWith("AllowRedirect")) {
				masterList = Utils.ALLOW_REDIRECT_LIST;
			} else if (property.endsWith("AllowOutboundDestinationUnreachable")) {
				masterList = Utils.ALLOW_OUTBOUND_DESTINATION_UNREACHABLE_LIST;
			} else if (property.endsWith("AllowOutboundPacketTooBig")) {
				masterList = Utils.ALLOW_OUTBOUND_PACKET_TOO_BIG_LIST;
			} else if (property.endsWith("AllowOutboundParameterProblem")) {
				masterList = Utils.ALLOW_OUTBOUND_PARAMETER_PROBLEM_LIST;
			} else if (property.endsWith("AllowOutboundSourceQuench")) {
				masterList = Utils.ALLOW_OUTBOUND_SOURCE_QUENCH_LIST;
			} else if (property.endsWith("AllowOutboundTimeExceeded")) {
				masterList = Utils.ALLOW_OUTBOUND_TIME_EXCEEDED_LIST;
			}

			// Each ICMP property expands to every predefined rule in its matching Utils list. The
			// direction comes from the list entry.
			for (Iterator iter2 = masterList.iterator(); iter2.hasNext();) {
				Utils.Rule rule = (Utils.Rule) iter2.next();
				FirewallRule fwRule = new FirewallRule(gpoName, true);
				// Only the value "1" counts as allowed. Any other value yields an inactive Block
				// rule. ICMP settings have no separate Enabled flag.
				boolean allowed = value.equalsIgnoreCase("1");
				fwRule.setDirection(rule.isInbound() ? "In" : "Out");
				fwRule.setProfiles(profile);
				fwRule.setLocalAddress("Any");
				fwRule.setLocalPort("Any");
				fwRule.setRemoteAddress("Any");
				fwRule.setRemotePort("Any");
				fwRule.setApplication("Any");
				fwRule.setService("Any");
				fwRule.setProtocol(rule.getProtocol());
				fwRule.setAction(allowed ? "Allow" : "Block");
				fwRule.setActive(allowed);
				fwRule.setName(rule.getName());
				rulesList.add(fwRule);
			}
		}
		rules.addAll(rulesList);
	}

	/**
	 * Retrieves the firewall exceptions from registry and maps them to
	 * FirewallRule object(s) and adds the entries to the given rules list.
	 *
	 * @param rules
	 * @param registryKeyName
	 * @param exceptionName
	 * @throws CollectorException
	 */
	private void retrieveException(List rules, String registryKeyName,
			String exceptionName) throws CollectorException {
		String methodName = "retrieveException";
		boolean isServices = exceptionName.equalsIgnoreCase("Services");
		boolean isApplications = exceptionName
				.equalsIgnoreCase("AuthorizedApplications");
		boolean isPorts = exceptionName.equalsIgnoreCase("GloballyOpenPorts");
		boolean isRemoteAdminSettings = exceptionName
				.equalsIgnoreCase("RemoteAdminSettings");
		boolean isIcmpSettings = exceptionName.equalsIgnoreCase("IcmpSettings");
		ScriptRuntime runtime = new ScriptRuntime("GetGPOData.vbs",
				parentCollector);
		// The Java literal "\\\\" produces two backslashes between the profile key and the
		// exception name in the script argument.
		String registryKey = registryKeyName + "\\\\" + exceptionName;
		log.debug("registryKeyName=" + registryKey);
		runtime.addArgument(registryKey);

		// The "L" argument is passed only for the list-style keys: services, applications and
		// ports.
		if (isServices || isApplications || isPorts)
			runtime.addArgument("L");
		runtime.addArgument("N");
		runtime.addArgument("//U");
		PropertiesRuntimeParser parser = new PropertiesRuntimeParser(runtime);

		try {
			// The script output is decoded as UTF-16LE, which matches the "//U" argument above.
			parser.runAndParse("UTF-16LE");

			// A non-zero script exit aborts collection for this key with HCVHC0014E, and the
			// parser's error message is included.
			if (parser.getScriptRuntime().getExitValue() != 0) {
				String errMsg = parser.getErrorMessage();
				log.error("Error occured in execute: invalid exit code -> "
						+ parser.getScriptRuntime().getExitValue());

				throw new CollectorException("HCVHC0014E",
						"com.ibm.jac.msg.CollectorMessages", Utils
								.getMessage("HCVHC0014E"), new Object[] {
								"GetGPOData.vbs", errMsg });
			}
			String profile = getProfileName(registryKeyName);
			log.debug("profile=" + profile);

			for (Iterator gpoIter = gpoList.iterator(); gpoIter.hasNext();) {
				String gpoName = (String) gpoIter.next();
				ArrayList nodes = parser.getNodesWithName(gpoName);

				// A GPO is mapped only when exactly one node carries its name. A missing or
				// duplicated node is skipped without a message.
				if ((null != nodes) && (nodes.size() == 1) ) {
					Node node = (Node) nodes.get(0);

					// Services and RemoteAdminSettings both go through the service mapper. The
					// other three kinds each have their own mapper.
					if (!(isServices || isRemoteAdminSettings)) {
						if (isIcmpSettings) {
							mapAllowICMPException(node, gpoName, profile, rules);
						} else if (isApplications) {
							mapInboundProgramExceptions(node, gpoName, profile, rules);
						} else if (isPorts) {
							mapInboundPortExceptions(node, gpoName, profile, rules);
						}
					} else
						mapInboundServiceException(node, gpoName, profile, rules);
				}
			}
			log.debug("firewallWFMappedRulesList=" + rules);
		} catch (ParseException e) {
			parentCollector.stackTrace(e, this, methodName);
			// A parse failure is logged with its stack trace and rethrown as a CollectorException
			// that names the script.
			throw e.getCollectorException("GetGPOData.vbs");
		}
	}

	/**
	 * Maps the exception of type "Services" to FirewallRules and adds them to
	 * rules
	 *
	 * @param node
	 *            Data from registry
	 * @param gpoName
	 *            File name
	 * @param profile
	 *            Domain or Standard
	 * @param rules
	 *            A list of FirewallRule objects
	 */
	private List mapInboundServiceException(Node node, String gpoName,
			String profile, List rules) {
		FirewallRule rule = null;
		List rulesList = new ArrayList();
		List masterList = null;
		Set properties = node.getProperties();
		List inputRules = new ArrayList();
		// Whether the Enabled flag of each service group (registry key) is 1, and the group of each rule
		Map enabledVals = new HashMap();
		Map ruleGroups = new HashMap();

		for (Iterator iter = properties.iterator(); iter.hasNext();) {
			String property = (String) iter.next();
			log.debug("property=" + property);
			// The part of the property name before "||" is the registry path used to choose the
			// predefined rule list. Any path not ending in FileAndPrint, RemoteDesktop or
			// UPnPFramework is treated as remote admin settings.
			String registry = property.substring(0, property.indexOf("||"));
			log.debug("registry=" + registry);

			if (registry.endsWith("FileAndPrint")) {
				masterList = Utils.FILEANDPRINT_LIST;
			} else if (registry.endsWith("RemoteDesktop")) {
				masterList = Utils.REMOTEDESKTOP_LIST;
			} else if (registry.endsWith("UPnPFramework")) {
				masterList = Utils.UPNPFRAMEWORK_LIST;
			} else { // Remote Admin settings
				masterList = Utils.REMOTE_ADMIN_SETTINGS_LIST;
			}

			String value = node.getProperty(property);
			if (property.endsWith("Enabled")) {
				enabledVals.put(registry, Boolean.valueOf(Short.parseShort(value) == 1));
				continue;
			}

			// A valid scope is "*", or IPv4 addresses or "localsubnet" separated by optional
			// commas. The value is stored as the remote address unchanged.
			boolean isMatch = value
					.matches("((\\*)|(((([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}(/[1-9]+){0,1})|(localsubnet))(\\,){0,1})+))");
			log.debug("isMatch=" + isMatch);

			for (Iterator iter2 = masterList.iterator(); iter2.hasNext();) {
				Utils.Rule r = (Utils.Rule) iter2.next();
				rule = new FirewallRule(gpoName, true);
				rule.setDirection("In");
				rule.setProfiles(profile);
				rule.setLocalAddress("Any");
				rule.setLocalPort(r.getPort());
				rule.setRemotePort("Any");
				rule.setService(r.getService());
				rule.setApplication(r.getApplication());
				rule.setProtocol(r.getProtocol());
				// Every rule starts as Block and is switched to an active Allow rule in the pass
				// below.
				rule.setAction("Block");
				rule.setName(r.getName());

				if (isMatch) {
					rule.setRemoteAddress(value);
				} else {
					rule.setRemoteAddress("Any");
					rule.setError(true);
					log.error("Error parsing " + value);
					parentCollector
							.logMessage(
									"HCVHC0028W",
									"com.ibm.jac.msg.CollectorMessages",
									"An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.",
									new Object[] { gpoName, value });
				}
				log.debug("rule=" + rule);
				ruleGroups.put(rule, registry);
				rulesList.add(rule);
			}

		}

		if (rulesList.size() > 0) {
			FirewallRule eachRule = null;

			for (Iterator iter = rulesList.iterator(); iter.hasNext();) {
				eachRule = (FirewallRule) iter.next();

				// Rules are promoted only when the Enabled flag of their own service group is
				// exactly 1. Error rules always stay Block and inactive.
				if (eachRule.isError() || !Boolean.TRUE.equals(enabledVals.get(ruleGroups.get(eachRule))))
					continue;
				eachRule.setAction("Allow");
				eachRule.setActive(true);
			}
			rules.addAll(rulesList);
		}

		return rules;
	}




	private String getProfileName(String profileKey) {
		// The name is the last backslash-separated segment of the key. For example
		// "...\\DomainProfile" becomes "Domain" and "StandardProfile" becomes "Standard". Any
		// other segment is returned unchanged.
		String profileName = profileKey.substring(profileKey.lastIndexOf("\\") + 1, profileKey.length());
	 if ( profileName.equalsIgnoreCase("DomainProfile") ) {
		profileName = "Domain";
	 } else if ( profileName.equalsIgnoreCase("StandardProfile") ) {
		profileName = "Standard";
	 }
	 return profileName;
	}


}
