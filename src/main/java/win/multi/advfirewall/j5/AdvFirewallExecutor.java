/*
 * Runs one firewall collection and turns the results into four table message sets. execute wraps
 * internalExecute and converts any exception into error messages. internalExecute first calls
 * validateParameters, which both checks the user parameters and fills the filter fields. It then
 * gathers services, profiles and several rule sets, and populateMessages writes them out.
 * matchesFilters reads those filter fields, so it can only be used after validation has succeeded.
 */
package win.multi.advfirewall.j5;

import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.Logger;
import any.common.ParameterParser;
import any.legacy.CollectorExecutor;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import win.any.services.EXEDataCollector;
import win.any.services.ServicesDataBean;
import win.multi.advfirewall.legacy.TablesAndParams;

public class AdvFirewallExecutor extends CollectorExecutor {
    
    /**
     * Booleans are written into table rows as the strings "1" and "0", not as Boolean objects.
     */
    private static final String TRUE = "1";
    private static final String FALSE = "0"; 
    private Logger logger = null;
    protected CollectorV2 ownerCollector = null;
    /**
     * Holds the FIREWALL_PROFILE parameter values as strings for filtering; it is separate from
     * the list of FirewallProfile objects built in internalExecute.
     */
    private List profilesList;
    /**
     * Stays null when RULE_DIRECTION is not given, and matchesFilters treats null as "no filter".
     */
    private String ruleDirection;
    private List protocolsList;
    private List localPortsList;
    private List remotePortsList;
    /**
     * Entry point in execution phase of collector execution.
     * @return array of messages that contain collected resources or error messages if an error occurred.
     */
    public Message[] execute(CollectorV2 collector) {
        this.ownerCollector = collector;
        // A new logger is created on every call, bound to the collector passed in.
        logger = new Logger(collector);
        logger.setAppendToStdout(true);
        logger.logCollectorEntryInformation();
        
        Message[] messages = null;
        try {
            messages = internalExecute();
        } catch (CollectorException e) {
            collector.stackTrace(e, this.getClass().getName(), "executeV2");
            return e.getErrorMessages(collector);
        } catch (Exception e) {
            collector.stackTrace(e, this.getClass().getName(), "executeV2");
            return CollectorException.createErrorMessagesFromException(collector, e);
        }
        // Result messages are logged only when no exception occurred.
        logger.logResultMessages(messages);
        return messages;
    }
    
    private Message[] internalExecute() throws CollectorException {

        Message[] returnMessages;
        // Validate parameters
        Message[] messages = validateParameters();
        // A non-empty array means a parameter was rejected; that error is returned in place of any
        // collected data.
        if (messages.length != 0) {
            return messages;
        }
        // preparing return messages
        returnMessages = Utils.prepareReturnMessages(ownerCollector, TablesAndParams.TABLE_NAMES);
        
        List services = retrieveServicesInfo();

        ProfilesParser profiles = new ProfilesParser(ownerCollector);
        // This local variable shadows the profilesList field. The field holds the parameter filter
        // strings, and this list holds FirewallProfile objects.
        List profilesList = profiles.retrieveProfiles();
        
        // getgpList is read only after retrieveProfiles has run on the same parser.
        RulesParser rulesParser = new RulesParser(ownerCollector, profiles.getgpList());
        List policyRules = rulesParser.retrieveRules("Service Restrictions Rules");
        List defaultRules = rulesParser.retrieveRules("Default firewall rules");
        List storeRules = rulesParser.retrieveRules("Active firewall rules");
        
        // Merges the rule sets so that every default rule is kept, and an active rule is added
        // only if no default rule has the same alt name. For example, default {A,B} and active
        // {B,C} give A,B,C. Group policy rules are appended afterwards without any duplicate
        // check.
        List allFWRules = new ArrayList();
        allFWRules.addAll(defaultRules);
        for (int i = 0; i < storeRules.size(); i++) {
            FirewallRule r = (FirewallRule)storeRules.get(i);
            boolean found = false;
            for (int j = 0; j < defaultRules.size(); j++) {
                FirewallRule r2 = (FirewallRule)defaultRules.get(j);
                if (r.getAltName().equals(r2.getAltName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                allFWRules.add(r);
            }
        }
        allFWRules.addAll(rulesParser.retrieveGPRules());

        // allFWRules goes into the defRules parameter, which fills the fourth table.
        populateMessages(returnMessages, services, profilesList, policyRules, allFWRules);
        
        return returnMessages;
    }
    
    /**
     * Retrieves collector information.
     * @return List of FirewallService objects containing the relevant collected data.
     */
    private List retrieveServicesInfo() throws CollectorException {
        List services = new ArrayList();

        EXEDataCollector collector = new EXEDataCollector(ownerCollector);
        collector.runDataCollector();
        Vector result = collector.getServicesDataBean();

        for (Iterator servicesV3DataIt = result.iterator(); servicesV3DataIt.hasNext();) {
            ServicesDataBean servicesV3Data = (ServicesDataBean)servicesV3DataIt.next();
            Object[] servicesData = servicesV3Data.getServiceDataV3();

            // The index positions used here (0 name, 1 identifier, 5 started, 10/17/11/12 startup
            // flags) must match the layout of getServiceDataV3.
            String value = (String)servicesData[1];
            if (!"MpsSvc".equals(value) && !"PolicyAgent".equals(value)) {
                //find rules only for MpsSvc and PolicyAgent services
                continue;
            }
            FirewallService service = new FirewallService();
            service.setName((String)servicesData[0]);
            Short keyShortVal = (Short)servicesData[5];
            // A started flag equal to 1 means running; any other short value counts as stopped.
            boolean started = keyShortVal.shortValue() == 1;
            service.setStarted(started);
            logger.debug("Service " + service.getName() + " is started : " + started);

            // startup flags: auto start, delayed auto start, manual start, disabled
            if (((Short)servicesData[10]).shortValue() == 1) {
                service.setStartupType("Automatic");
            } else if (((Short)servicesData[17]).shortValue() == 1) {
                service.setStartupType("Automatic (Delayed Start)");
            } else if (((Short)servicesData[11]).shortValue() == 1) {
                service.setStartupType("Manual");
            } else if (((Short)servicesData[12]).shortValue() == 1) {
                service.setStartupType("Disabled");
            } else {
                logger.error("Could not determine startup type for service: " + service.getName());
                // A null startup type is still added and ends up as a null cell in the services
                // table.
                service.setStartupType(null);
            }
            logger.debug("Service " + service.getName() + " has startup type: " + service.getStartupType());
            services.add(service);
        }
        return services;
    }
    
    /**
     * Populates the return messages with data.
     */
    private void populateMessages(Message[] returnMessages, List servicesList, List profilesList, List servRules, List defRules) {
        // populate services
        for (int i = 0; i < servicesList.size(); i++) {
            Object[] entry = new Object[3];
            FirewallService service = (FirewallService)servicesList.get(i);
            entry[0] = service.getName();
            entry[1] = service.getStarted() ? TRUE : FALSE;
            entry[2] = service.getStartupType();
            returnMessages[0].getDataVector().add(entry);
        }
        // populate profiles
        for (int i = 0; i < profilesList.size(); i++) {
            // Profile rows have 9 columns; the three connection settings are stored as Short and
            // default to -1 when they were never set.
            Object[] entry = new Object[9];
            FirewallProfile profile = (FirewallProfile)profilesList.get(i);
            entry[0] = profile.getName();
            entry[1] = profile.getActive() ? TRUE : FALSE;
            entry[2] = profile.getFirewallEnabled() ? TRUE : FALSE;
            entry[3] = profile.getNotificationsEnabled() ? TRUE : FALSE;
            entry[4] = new Short(profile.getDoNotAllowExceptions());
            entry[5] = new Short(profile.getInboundConnectionState());
            entry[6] = new Short(profile.getOutboundConnectionState());
            entry[7] = new String(profile.getGpoid());
            entry[8] = profile.isGPProfile() ? TRUE : FALSE;
            returnMessages[1].getDataVector().add(entry);
        }
        // populate restricted service rules
        for (int i = 0; i < servRules.size(); i++) {
            FirewallRule rule = (FirewallRule)servRules.get(i);
            if (!matchesFilters(rule)) {
                logger.debug("Rule " + rule.getName() + " does not match filtering");
                continue;
            }
            // Service restriction rows have 14 columns, with no action, group policy or error
            // columns.
            Object[] entry = new Object[14];
            entry[0] = rule.getName();
            entry[1] = rule.getDescription();
            entry[2] = rule.getDirection();
            entry[3] = rule.getApplication();
            entry[4] = rule.getService();
            entry[5] = rule.getProfiles();
            entry[6] = rule.getActive() ? TRUE : FALSE;
            entry[7] = rule.getIsDefault() ? TRUE : FALSE;
            
            // A protocol other than "Any" is a comma-separated list of protocol numbers, which is
            // rewritten as names joined by ", ". For example, "6,17" becomes getProtocolName(6) +
            // ", " + getProtocolName(17). A non-numeric token throws NumberFormatException and
            // aborts the whole run.
            if (!"Any".equals(rule.getProtocol())) {
                StringTokenizer tokenizer = new StringTokenizer(rule.getProtocol(), ",");
                String sentry = "";
                if (tokenizer.hasMoreTokens()) {
                    Integer intVal = Integer.valueOf(tokenizer.nextToken().trim());
                    sentry = sentry + Utils.getProtocolName(intVal.intValue());
                }
                while (tokenizer.hasMoreTokens()) {
                    Integer intVal = Integer.valueOf(tokenizer.nextToken().trim());
                    sentry = sentry + ", " + Utils.getProtocolName(intVal.intValue());
                }
                entry[8] = sentry;
            } else {
                entry[8] = rule.getProtocol();
            }            
            entry[9] = rule.getLocalAddress();
            entry[10] = rule.getLocalPort();
            entry[11] = rule.getRemoteAddress();
            entry[12] = rule.getRemotePort();
            entry[13] = rule.getEdge() ? TRUE : FALSE;
            returnMessages[2].getDataVector().add(entry);
        }
        // populate default rules
        for (int i = 0; i < defRules.size(); i++) {
            FirewallRule rule = (FirewallRule)defRules.get(i);
            if (!matchesFilters(rule)) {
                logger.debug("Rule " + rule.getName() + " does not match filtering");
                continue;
            }
            // Firewall rule rows extend the 14 service-rule columns with action, three group
            // policy flags, the GPO id and an error flag, for 20 columns in total.
            Object[] entry = new Object[20];
            entry[0] = rule.getName();
            entry[1] = rule.getDescription();
            entry[2] = rule.getDirection();
            entry[3] = rule.getApplication();
            entry[4] = rule.getService();
            entry[5] = rule.getProfiles();
            entry[6] = rule.getActive() ? TRUE : FALSE;
            entry[7] = rule.getIsDefault() ? TRUE : FALSE;
            
            // Uses the same number-to-name conversion as the service restriction rows.
            if (!"Any".equals(rule.getProtocol())) {
                StringTokenizer tokenizer = new StringTokenizer(rule.getProtocol(), ",");
                String sentry = "";
                if (tokenizer.hasMoreTokens()) {
                    Integer intVal = Integer.valueOf(tokenizer.nextToken().trim());
                    sentry = sentry + Utils.getProtocolName(intVal.intValue());
                }
                while (tokenizer.hasMoreTokens()) {
                    Integer intVal = Integer.valueOf(tokenizer.nextToken().trim());
                    sentry = sentry + ", " + Utils.getProtocolName(intVal.intValue());
                }
                entry[8] = sentry;
            } else {
                entry[8] = rule.getProtocol();
            }
            
            entry[9] = rule.getLocalAddress();
            entry[10] = rule.getLocalPort();
            entry[11] = rule.getRemoteAddress();
            entry[12] = rule.getRemotePort();
            entry[13] = rule.getEdge() ? TRUE : FALSE;
            entry[14] = rule.getAction();
            entry[15] = rule.isGpRule() ? TRUE : FALSE;
            entry[16] = rule.isGpWFASRule() ? TRUE : FALSE;
            entry[17] = rule.isGpWFRule() ? TRUE : FALSE;
            entry[18] = rule.getGpoid();
            entry[19] = rule.isError() ? TRUE : FALSE;
            returnMessages[3].getDataVector().add(entry);
        }
    }
    
    /**
     * Checks if the rule matches the criterias, given by user parameters.
     * @param rule to be checked
     * @return true if the rule matched, false - otherwise.
     */
    public boolean matchesFilters(FirewallRule rule) {

        boolean profileMatch = false;
        // find profile
        if ("Any".equals(rule.getProfiles())) {
            profileMatch = true;
        } else if (profilesList.size() != 0) {
            for (int i = 0; i < profilesList.size(); i++) {
                String val = (String)profilesList.get(i);
                // Uses substring matching, so the filter "Public" matches a rule whose profiles
                // string is "Private, Public".
                if (rule.getProfiles().indexOf(val) != -1) {
                    profileMatch = true;
                    break;
                }
            }
        } else {
            profileMatch = true;
        }
        
        boolean directionMatch = false;
        // check for rule direction
        if ("Any".equals(rule.getDirection())) {
            directionMatch = true;
        } else if (ruleDirection == null) {
            //no parameter has been specified
            directionMatch = true;
        } else if (ruleDirection.equalsIgnoreCase(rule.getDirection())) {
            directionMatch = true;
        }
        
        boolean protocolMatch = false;
        // check for protocol
        if ("Any".equals(rule.getProtocol())) {
            protocolMatch = true;
        } else if (protocolsList.size() == 0) {
            protocolMatch = true;
        } else {
            // Each filter value is either a protocol number or a name that Utils.getProtocols
            // expands into numbers. Each number is compared as a string with the trimmed tokens of
            // the rule's comma list. For example, the filter "6" matches the rule protocol "6,17".
            for (int i = 0; i < protocolsList.size(); i++) {
                String val = (String)protocolsList.get(i);
                List protocolsArr = new ArrayList();
                try {
                    Integer a = Integer.valueOf(val);
                    protocolsArr.add(a);
                } catch (NumberFormatException e) {
                    protocolsArr.addAll(Utils.getProtocols(val));
                }
                for (int j = 0; j < protocolsArr.size(); j++) {
                    String protocolNumber = String.valueOf(protocolsArr.get(j));
                    StringTokenizer tokenizer = new StringTokenizer(rule.getProtocol(), ",");
                    while (tokenizer.hasMoreTokens()) {
                        if (tokenizer.nextToken().trim().equals(protocolNumber)) {
                            protocolMatch = true;
                            // The break only leaves the token loop; the outer loops keep running,
                            // but protocolMatch stays true.
                            break;
                        }
                    }
                }
            }
        }
        
        boolean localMatch = false;
        // check for local port
        if ("Any".equals(rule.getLocalPort())) {
            localMatch = true;
        } else if (localPortsList.size() != 0) {
            for (int i = 0; i < localPortsList.size(); i++) {
                String val = (String)localPortsList.get(i);
                // Ports are compared as whole strings, so the filter "80" does not match the rule
                // port "80,443".
                if (val.equals(rule.getLocalPort())) {
                    localMatch = true;
                    break;
                }
            }
        } else {
            localMatch = true;
        }
       
        boolean remoteMatch = false;
        // check for remote port
        if ("Any".equals(rule.getRemotePort())) {
            remoteMatch = true;
        } else if (remotePortsList.size() != 0) {
            for (int i = 0; i < remotePortsList.size(); i++) {
                String val = (String)remotePortsList.get(i);
                if (val.equals(rule.getRemotePort())) {
                    //rule matched
                    remoteMatch = true;
                    break;
                }
            }
        } else {
            remoteMatch = true;
        }
        
        boolean match = profileMatch && directionMatch && protocolMatch && localMatch && remoteMatch;
        if (match) logger.debug("Rule " + rule.getName() + " matched filter criteria");
        
        return match;
    }
    
    /**
     * Checks if given parameters are valid and initializes the appropriate collector fields based
     * on the values.
     * @return Error messages if any; empty array, if there weren't any errors.
     * @throws CollectorException
     */
    private Message[] validateParameters() throws CollectorException {

        // Each parameter uses the same numeric settings except RULE_DIRECTION, which differs in
        // its fourth argument.
        CollectorParameter[] parms = new CollectorParameter[5];
        parms[0] = new CollectorParameter("FIREWALL_PROFILE", ownerCollector, 0,
                        0, 10, null);
        parms[1] = new CollectorParameter("RULE_DIRECTION", ownerCollector, 0,
                        1, 10, null);
        parms[2] = new CollectorParameter("RULE_PROTOCOL", ownerCollector, 0,
                        0, 10, null);
        parms[3] = new CollectorParameter("RULE_LOCAL_PORT", ownerCollector, 0,
                        0, 10, null);
        parms[4] = new CollectorParameter("RULE_REMOTE_PORT", ownerCollector, 0,
                        0, 10, null);
        // parse parameters
        ParameterParser parser = new ParameterParser(ownerCollector);

        // Profile names must match Public, Domain or Private exactly, including case, because
        // List.contains is used.
        profilesList = (Vector)parser.parseParameters(parms).get("FIREWALL_PROFILE");
        // check parameter values
        List validProfiles = new ArrayList();
        validProfiles.add("Public");
        validProfiles.add("Domain");
        validProfiles.add("Private");
        for (int i = 0; i < profilesList.size(); i++) {
            String val = (String)profilesList.get(i);
            if (!validProfiles.contains(val)) {
                logger.error("Invalid profile found in parameter: " + val);
                // Validation stops at the first bad value and returns one HCVHC0030E message
                // carrying that value and the parameter name; later parameters are not read.
                return new Message[] { ownerCollector.errorMessage("HCVHC0030E", "com.ibm.jac.msg.CollectorMessages", 
                        Utils.getMessage("HCVHC0030E"), 
                        new Object[] {val, "FIREWALL_PROFILE"}) };
            }
        }

        Vector ruleDirs = (Vector)parser.parseParameters(parms).get("RULE_DIRECTION");
        if (ruleDirs.size() > 0) {
            // Only the first RULE_DIRECTION value is used, and it must be In or Out, ignoring
            // case.
            ruleDirection = (String)ruleDirs.get(0);
            if (!"In".equalsIgnoreCase(ruleDirection) && !"Out".equalsIgnoreCase(ruleDirection)) {
                logger.error("Invalid rule direction parameter: " + ruleDirection);
                return new Message[] { ownerCollector.errorMessage("HCVHC0030E", "com.ibm.jac.msg.CollectorMessages", 
                        Utils.getMessage("HCVHC0030E"), 
                        new Object[] {ruleDirection, "RULE_DIRECTION"}) };
            }
        } 
        
        protocolsList = (Vector)parser.parseParameters(parms).get("RULE_PROTOCOL");
        for (int i = 0; i < protocolsList.size(); i++) {
            String val = (String)protocolsList.get(i);
            try {
                // A numeric protocol is accepted with no range check; a non-numeric one is
                // accepted only if Utils.getProtocols returns non-null for it.
                Integer.valueOf(val);
            } catch (NumberFormatException e) {
                if (Utils.getProtocols(val) == null) {
                    logger.error("Invalid value for protocol parameter: " + val);
                    return new Message[] { ownerCollector.errorMessage("HCVHC0030E", "com.ibm.jac.msg.CollectorMessages", 
                            Utils.getMessage("HCVHC0030E"), 
                            new Object[] {val, "RULE_PROTOCOL"}) };
                }
            }
        }
        

        localPortsList = (Vector)parser.parseParameters(parms).get("RULE_LOCAL_PORT");
        for (int i = 0; i < localPortsList.size(); i++) {
            String val = (String)localPortsList.get(i);
            boolean invalidValue = false;
            try {
               Integer intVal = Integer.valueOf(val);
               // A local port is valid if it is a number from 0 to 65535 or, when non-numeric, one
               // of the entries in Utils.validLocalPorts.
               if (intVal.intValue() < 0 || intVal.intValue() > 65535) {
                   logger.error("Invalid value for local port parameter: " + val);
                   invalidValue = true;
               }
            } catch (NumberFormatException e) {
               if (!Utils.validLocalPorts.contains(val)) {
                   logger.error("Invalid value for local port parameter: " + val);
                   invalidValue = true;
               }
            }
            if (invalidValue) {
               return new Message[] { ownerCollector.errorMessage("HCVHC0030E", "com.ibm.jac.msg.CollectorMessages", 
                          Utils.getMessage("HCVHC0030E"), 
                           new Object[] {val, "RULE_LOCAL_PORT"}) };
            }
        }        

        remotePortsList = (Vector)parser.parseParameters(parms).get("RULE_REMOTE_PORT");
        for (int i = 0; i < remotePortsList.size(); i++) {
            String val = (String)remotePortsList.get(i);
            boolean invalidValue = false;
            try {
                // Remote ports accept only numbers from 0 to 65535; unlike local ports, there are
                // no named values.
                Integer intVal = Integer.valueOf(val);
                if (intVal.intValue() < 0 || intVal.intValue() > 65535) {
                    invalidValue = true;
                }
            } catch (NumberFormatException e) {
                invalidValue = true;
            }
            if (invalidValue) {
                logger.error("Invalid value for remote port parameter: " + val);
                return new Message[] { ownerCollector.errorMessage("HCVHC0030E", "com.ibm.jac.msg.CollectorMessages", 
                    Utils.getMessage("HCVHC0030E"), 
                        new Object[] {val, "RULE_REMOTE_PORT"}) };
            }
        }        
        // An empty array tells internalExecute that all parameters were accepted and the filter
        // fields are set.
        return new Message[0];
    }
}
