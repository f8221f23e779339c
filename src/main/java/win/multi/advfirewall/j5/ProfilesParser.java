/*
 * Builds the list of firewall profiles: three local profiles read from the registry, with the
 * active one marked from a script's output, followed by group-policy profiles, one for each GPO id
 * that a second script reports under each of four policy keys. retrieveProfiles drives the flow,
 * calling retrieveProfile three times, retrieveActiveProfile once and retrieveGPProfile four
 * times. The instance field profileIdx is reset at the start of each run and gives every profile a
 * sequential id in creation order. GPO ids are gathered into a static list shared by all instances
 * that this class never clears, and getgpList exposes it. Registry and script failures surface as
 * CollectorException.
 */
package win.multi.advfirewall.j5;

import any.common.CollectorException;
import any.common.Logger;
import any.common.ParseException;
import any.common.PropertiesRuntimeParser;
import any.common.ScriptRuntime;

import com.ibm.jac.CollectorV2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import win.utils.NoSuchKeyException;
import win.utils.NoSuchValueException;
import win.utils.RegistryException;
import win.utils.RegistryKey;

/**
 * Retrieves Firewall profiles.
 * 
 */
public class ProfilesParser {
	
	/** The script name: <code>CurrentFwProfile.vbs</code> */
	private static final String SCRIPT_NAME = "CurrentFwProfile.vbs";
	
	/** The registry key name: <code>ActiveProfile</code> */
	private static final String KEY_NAME = "ActiveProfile";
	
	/** The constant string: <code>GPO</code> */
	private static final String GPO_STR = "GPO";
	
	/** The GPO ids found so far */
	private static List gpList = new ArrayList();
	
	/** The parent collector */
	private CollectorV2 parentCollector;
	
	/** The log utility */
	private Logger log = Logger.getInstance();
	
	/**
	 * This is the next profile id to hand out, and each retrieveProfiles run restarts it at 0. Ids
	 * follow creation order: domain 0, private 1, public 2, then group-policy profiles from 3
	 * upward.
	 */
	private int profileIdx;
	
	/**
	 * Default constructor.
	 * 
	 * @param col the parent collector
	 */
	public ProfilesParser(CollectorV2 col) {
		// The collector both runs the scripts and records stack traces when a registry or parse
		// failure occurs.
		parentCollector = col;
	}
	
	/**
	 * Retrieves Firewall profiles.</br>
	 * Profiles are retrieved from the Window registry.</br>
	 * The profiles are:
	 * <ul>
	 * 	<li>Domain Profile</li>
	 * 	<li>Public Profile</li>
	 * 	<li>Private Profile</li>
	 * </ul> 
	 * 
	 * The active profile is determinated from the <code>CurrentFwProfile.vbs</code>
	 * script.
	 * 
	 * @return the profiles
	 * @throws CollectorException if a problem occurred
	 */
	public List retrieveProfiles() throws CollectorException {
		List firewallProfileList;
		FirewallProfile domainProfile;
		FirewallProfile privateProfile;
		FirewallProfile publicProfile;
		
		firewallProfileList = new ArrayList();
		profileIdx = 0;
		domainProfile = retrieveProfile("Domain Profile",
				"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\DomainProfile");
		privateProfile = retrieveProfile("Private Profile",
				"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\StandardProfile");
		publicProfile = retrieveProfile("Public Profile",
				"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\PublicProfile");
		
		// The script's answer must equal one of the three names exactly; any other value leaves
		// all three local profiles inactive.
		String activeProfile = retrieveActiveProfile();
		log.debug("Active profile: " + activeProfile);
		if("Domain Profile".equals(activeProfile)) {
			domainProfile.setActive(true);
		} else if("Private Profile".equals(activeProfile)) {
			privateProfile.setActive(true);
		} else if("Public Profile".equals(activeProfile)) {
			publicProfile.setActive(true);
		}
		
		// Each "\\\\" in these paths reaches the script as two backslash characters, unlike the
		// single backslashes in the registry paths passed to retrieveProfile.
		List gpDomainProfileList =  retrieveGPProfile(parentCollector, "Domain Profile", "SOFTWARE\\\\Policies\\\\Microsoft\\\\WindowsFirewall\\\\DomainProfile");
		List gpPrivateProfileList =  retrieveGPProfile(parentCollector, "Private Profile", "SOFTWARE\\\\Policies\\\\Microsoft\\\\WindowsFirewall\\\\PrivateProfile");
		List gpPublicProfileList =  retrieveGPProfile(parentCollector, "Public Profile", "SOFTWARE\\\\Policies\\\\Microsoft\\\\WindowsFirewall\\\\PublicProfile");
		List gpStandardProfileList = retrieveGPProfile(parentCollector, "Standard Profile", "SOFTWARE\\\\Policies\\\\Microsoft\\\\WindowsFirewall\\\\StandardProfile");
		
		// Profiles are added in domain, public, private order, which differs from the order their
		// ids were assigned (domain 0, private 1, public 2).
		firewallProfileList.add(domainProfile);
		firewallProfileList.add(publicProfile);
		firewallProfileList.add(privateProfile);
		
		// Group-policy profiles follow the local ones, grouped by key in the order domain,
		// private, public, standard.
		firewallProfileList.addAll(gpDomainProfileList);
		firewallProfileList.addAll(gpPrivateProfileList);
		firewallProfileList.addAll(gpPublicProfileList);
		firewallProfileList.addAll(gpStandardProfileList);
		
		return firewallProfileList;
	}
	
	/**
	 * Retrieves a Firewall profile from the Window registry.
	 * 
	 * @param profileName the profile name
	 * @param registryKeyPath the associated key path in the Window registry
	 * @return the profile
	 * @throws CollectorException if a problem occurred
	 */
	private FirewallProfile retrieveProfile(String profileName, String registryKeyPath) throws CollectorException{
		FirewallProfile firewallProfile = new FirewallProfile();
		
		String methodName = "retrieveProfile";
		
		// The id is taken before any registry read, so a read that fails and throws has still used
		// up one id.
		firewallProfile.setId(profileIdx++);
		firewallProfile.setName(profileName);
		
		String value = null;
		// This tracks which value is being read so the missing-value message names the right one:
		// it is 0 while EnableFirewall is read and 1 from then on.
		int registryValueIdx = 0;
		
		try {
			RegistryKey regKey = new RegistryKey(registryKeyPath);
	
			value = regKey.getStringValue("EnableFirewall");
			registryValueIdx = 1;
			// Integer.decode also accepts hex ("0x1") and leading-zero octal forms. The firewall
			// counts as enabled only when the number is exactly 1, e.g. "1" gives true and "2"
			// gives false.
			firewallProfile.setFirewallEnabled(1 == Integer.decode(value).intValue());
			
			value = regKey.getStringValue("DisableNotifications");
			// The sense is inverted: DisableNotifications "0" gives notifications enabled, while
			// any other number gives disabled.
			firewallProfile.setNotificationsEnabled(0 == Integer.decode(value).intValue());
		
		} catch(NoSuchValueException nsve) {
			log.error("Error occured in retrieveProfile: " + nsve);
			throw new CollectorException("HCVHC0020W", 
					"com.ibm.jac.msg.CollectorMessages", 
					Utils.getMessage("HCVHC0020W"), 
					new Object [] {registryValueIdx == 0 ? "EnableFirewall" : "DisableNotifications", registryKeyPath});
		} catch(NoSuchKeyException nske) {
			log.error("Error occured in retrieveProfile: " + nske);
			throw new CollectorException("HCVHC0019W", 
					"com.ibm.jac.msg.CollectorMessages", 
					Utils.getMessage("HCVHC0019W"), 
					new Object [] {registryKeyPath});
		} catch(RegistryException re) {
			log.error("Error occured in retrieveProfile: " + re);
			// Only the generic registry failure records a stack trace through the collector; the
			// missing-key, missing-value and bad-number cases just log and throw.
			parentCollector.stackTrace(re, this.getClass().getName(), methodName);
			throw new CollectorException("HCVHC0000E", 
					"com.ibm.jac.msg.CollectorMessages", 
					Utils.getMessage("HCVHC0000E"), 
					new Object [] {"win.multi.WindowsAdvFirewallV1", "retrieveProfile", re.getClass().getName()});
		} catch(NumberFormatException nfe) {
			log.error("Error occured in retrieveProfile: " + nfe);
			// value holds whichever string failed to decode, because it is reassigned before each
			// decode.
			throw new CollectorException("HCVHC0021W", 
					"com.ibm.jac.msg.CollectorMessages", 
					Utils.getMessage("HCVHC0021W"), 
					new Object [] {value, registryKeyPath});
		}
		
		return firewallProfile;
	}
	
	/**
	 * Executes the <code>CurrentFwProfile.vbs</code> script, and parses its output.</br>
	 * The script name is defined by the {@link #SCRIPT_NAME SCRIPT_NAME} attribute.</br>
	 * 
	 * The script is run with the <code>//U</code> (Unicode output) option.
	 * 
	 * @return the active profile
	 * @throws CollectorException if an error occurred
	 */
	private String retrieveActiveProfile() throws CollectorException {
		String methodName = "retrieveActiveProfile";
		
		ScriptRuntime scriptRuntime = new ScriptRuntime(SCRIPT_NAME, parentCollector);
		// Unicode output is requested so that it matches the UTF-16LE decoding used by runAndParse
		// below.
		scriptRuntime.addArgument("//U");
		PropertiesRuntimeParser outputParser = new PropertiesRuntimeParser(scriptRuntime);
		String errorMsg;
		
		try {
			outputParser.runAndParse("UTF-16LE");
			
			// A non-zero exit code becomes HCVHC0014E, carrying the script's error text.
			if(outputParser.getScriptRuntime().getExitValue() != 0) {
				errorMsg = outputParser.getErrorMessage();
				log.error("Error occured in execute: invalid exit code -> " + outputParser.getScriptRuntime().getExitValue());
				throw new CollectorException("HCVHC0014E", 
						"com.ibm.jac.msg.CollectorMessages", 
						Utils.getMessage("HCVHC0014E"), 
						new Object [] {SCRIPT_NAME, errorMsg});
			}
			
			// Only the first parsed node is consulted, and its ActiveProfile property is returned
			// unchanged for retrieveProfiles to compare against the three names.
			PropertiesRuntimeParser.Node node = (PropertiesRuntimeParser.Node)outputParser.getNodes().get(0);
			return node.getProperty(KEY_NAME);
		} catch(ParseException pe) {
			parentCollector.stackTrace(pe, this.getClass().getName(), methodName);
			throw pe.getCollectorException(SCRIPT_NAME);
		}
	}
	
	/**
	 * Retrieves the Group Policy Firewall profiles by running the
	 * <code>GetGPOData.vbs</code> script.
	 * 
	 * @param col the collector running the script
	 * @param profileName the profile name
	 * @param registryKeyName the associated policy key path in the Window registry
	 * @return the profiles, one per GPO
	 * @throws CollectorException if a problem occurred
	 */
	private List retrieveGPProfile(CollectorV2 col, String profileName, String registryKeyName) throws CollectorException{
		List firewallProfileList = new ArrayList();
		
		String methodName = "retrieveGPProfile";
		
		ScriptRuntime scriptRuntime = new ScriptRuntime("GetGPOData.vbs", col);
		log.debug("registryKeyName=" + registryKeyName);
		// The script receives the policy key path, then "E", then the Unicode-output switch.
		scriptRuntime.addArgument(registryKeyName);
		scriptRuntime.addArgument("E");
		scriptRuntime.addArgument("//U");
		PropertiesRuntimeParser outputParser = new PropertiesRuntimeParser(scriptRuntime);
		String errorMsg;
		
		try {
			outputParser.runAndParse("UTF-16LE");
			
			// Unlike retrieveActiveProfile, this also fails when the exit code is zero but the
			// script wrote a non-blank error message.
			if(outputParser.getScriptRuntime().getExitValue() != 0 || outputParser.getErrorMessage().trim().length() > 0) {
				errorMsg = outputParser.getErrorMessage();
				log.error("-- ScriptRuntime returned exitValue != 0 and message: " +errorMsg);
				throw new CollectorException("HCVHC0014E", 
						"com.ibm.jac.msg.CollectorMessages", 
						Utils.getMessage("HCVHC0014E"), 
						new Object [] {"GetGPOData.vbs", errorMsg});
			}
	
			String crtGpoid = null;
			// GPO ids are read only when exactly one node named GPO exists. Otherwise no profiles
			// are built and an empty list is returned.
			ArrayList values = outputParser.getNodesWithName(GPO_STR);
			if (null != values && values.size() == 1) {
		    	PropertiesRuntimeParser.Node gpoNode = (PropertiesRuntimeParser.Node) values.get(0);
		    	Iterator iter = gpoNode.getProperties().iterator();
		    	while (iter.hasNext()) {
		    		// One profile object is created for every property, but it is kept and given
		    		// an id only when the property has a non-null value.
		    		FirewallProfile firewallProfile = new FirewallProfile();
		    		String key = (String) iter.next();
		    		String value = gpoNode.getProperty(key);
		    		if(null != value) {
		    			firewallProfile.setId(profileIdx++);
		    			firewallProfile.setName(profileName);
		    			// The static list drops duplicates, so a GPO id reported under several
		    			// policy keys appears in it once, while a profile is still created for
		    			// each key.
		    			if(!gpList.contains(value)) {
		    				gpList.add(value);
		    			}
		    			firewallProfile.setGpoid(value);
		    			firewallProfileList.add(firewallProfile);
		    		}
		    	}
		    	// In a second pass, the node named after each profile's GPO id is looked up, and
		    	// its properties fill in that profile.
		    	if(firewallProfileList.size() > 0) {
		    		for(int i = 0, l = firewallProfileList.size(); i < l; i++) {
		    	    	FirewallProfile fp = (FirewallProfile) firewallProfileList.get(i);
		    	    	crtGpoid = fp.getGpoid();
		    	    	log.debug("crtGpoid=" + crtGpoid);
		    	    	values = outputParser.getNodesWithName(crtGpoid);
		    	    	// When no node, or more than one node, has that id as its name, the
		    	    	// profile keeps its default settings.
		    	    	if (null != values && values.size() == 1) {
		    	    		PropertiesRuntimeParser.Node node = (PropertiesRuntimeParser.Node) values.get(0);
		    	    		Iterator propIter = node.getProperties().iterator();
		    	    		while (propIter.hasNext()) {
		    	    			String key = (String) propIter.next();
		    	    			log.debug("property = " + key);
		    	    			String value = node.getProperty(key);
		    	    			log.debug("value = " + value);
		    	    			// Keys are matched by suffix, so any prefix in the script's key
		    	    			// names is ignored, and keys matching none of the five suffixes
		    	    			// are skipped. A non-numeric value makes Short.parseShort throw
		    	    			// NumberFormatException, which is not caught in this method.
		    	    			if(key.endsWith("DefaultInboundAction")) {
		    	    				fp.setInboundConnectionState(Short.parseShort(value));
		    	    			} else if(key.endsWith("DefaultOutboundAction")) {
		    	    				fp.setOutboundConnectionState(Short.parseShort(value));
		    	    			} else if(key.endsWith("DisableNotifications")) {
		    	    				// Here too "0" means notifications are enabled, and below
		    	    				// EnableFirewall "1" means the firewall is on, matching the
		    	    				// rules in retrieveProfile.
		    	    				fp.setNotificationsEnabled(Short.parseShort(value) == 0);
		    	    			} else if(key.endsWith("DoNotAllowExceptions")) {
		    	    				fp.setDoNotAllowExceptions(Short.parseShort(value));
		    	    			} else if(key.endsWith("EnableFirewall")) {
		    	    				fp.setFirewallEnabled(Short.parseShort(value) == 1);
		    	    			}
		    	    		}
		    	    	}
		    	    	log.debug("profile=" + fp);
		    		}
		    	}
		    }	
		} catch(ParseException pe) {
			parentCollector.stackTrace(pe, this.getClass().getName(), methodName);
			throw pe.getCollectorException("GetGPOData.vbs");
		}
		log.debug("firewallProfileList " + firewallProfileList);
		return firewallProfileList;
	}
	
	/**
	 * This returns the shared static list itself, holding the ids gathered by every
	 * retrieveProfiles run in this class so far.
	 */
	public List getgpList() {
		return gpList;
	}
}
