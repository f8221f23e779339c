package win.multi.advfirewall.j5;

import any.common.CollectorException;
import any.common.Logger;
import any.common.ParseException;
import any.common.PropertiesRuntimeParser;
import any.common.ScriptRuntime;
import any.common.mui.MUITranslator;

import com.ibm.jac.CollectorV2;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import win.utils.NoSuchKeyException;
import win.utils.RegistryException;
import win.utils.RegistryKey;
import win.utils.RegistryValue;

/**
 * This class is responsible for parsing the rules string obtained from the registry and mapping them to the appropriate 
 * attributes of FirewallRule class
 */
public class RulesParser 
{
	/* Following are the mnemonics for attributes obtained from registry within a single rule string  */
	public static final String KEY_DIR         = "Dir";
	public static final String KEY_ACTION      = "Action";
	public static final String KEY_APP         = "App";
	public static final String KEY_NAME        = "Name";
	public static final String KEY_ACTIVE      = "Active";
	public static final String KEY_SVC         = "Svc";
	public static final String KEY_PROFILE     = "Profile";
	public static final String KEY_PROTOCOL    = "Protocol";
	public static final String KEY_LA4         = "LA4";
	public static final String KEY_LA6         = "LA6";
	public static final String KEY_RA4         = "RA4";
	public static final String KEY_RA6         = "RA6";
	public static final String KEY_LPORT       = "LPort";
	public static final String KEY_RPORT       = "RPort";
	public static final String KEY_EDGE        = "Edge";
	public static final String KEY_DESC        = "Desc";   
	
	public static final String KEYS_SEPARATOR      = "|";
	public static final String ITEMS_DELIMITER    = ", ";
	public static final String DEFAULT_VALUE_ANY  = "Any";
	public static final String KEY_VALUE_DELIMITER = "=";
   public static final String KEY_ALT_NAME = "AltName";
	
	private CollectorV2 parentCollector;
	/**
	 * Group policy object names whose rules are looked up in the script output. The list is empty
	 * unless the two-argument constructor is used.
	 */
	private List gpoList = new ArrayList();
	
	private Map ruleNameMap; 
	private Map ruleDescMap;
	
	/**
	 * Maps each rule-type label, as passed to retrieveRules, to the registry key that holds the
	 * rule strings of that type.
	 */
	public static Map typeRegKeyMap = new HashMap();
	public static Map defaultValuesMap;
	
	/* Map of rule types to their registry keys */
	static
	{
		typeRegKeyMap.put("Service Restrictions Rules", "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\RestrictedServices\\Static\\System");
		typeRegKeyMap.put("Default firewall rules", "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Defaults\\FirewallPolicy\\FirewallRules");
		typeRegKeyMap.put("Active firewall rules", "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\FirewallRules");
	}

	/* Default values to be used if attribute is missing within the rule string */
	static
	{
		// Fallback values for optional attributes. Dir, Action and Name have no default.
		defaultValuesMap = new HashMap();
		defaultValuesMap.put(KEY_APP, DEFAULT_VALUE_ANY);
		defaultValuesMap.put(KEY_ACTIVE, "true");
		defaultValuesMap.put(KEY_PROFILE, DEFAULT_VALUE_ANY);
		defaultValuesMap.put(KEY_SVC, DEFAULT_VALUE_ANY);
		defaultValuesMap.put(KEY_PROTOCOL, DEFAULT_VALUE_ANY);
		defaultValuesMap.put(KEY_LA4, DEFAULT_VALUE_ANY);
		defaultValuesMap.put(KEY_LA6, DEFAULT_VALUE_ANY);
		defaultValuesMap.put(KEY_RA4, DEFAULT_VALUE_ANY);
		defaultValuesMap.put(KEY_RA6, DEFAULT_VALUE_ANY);
		defaultValuesMap.put(KEY_LPORT, DEFAULT_VALUE_ANY);
		defaultValuesMap.put(KEY_RPORT, DEFAULT_VALUE_ANY);
		defaultValuesMap.put(KEY_EDGE, "false");
		defaultValuesMap.put(KEY_DESC, "");
	}
	
	public RulesParser(CollectorV2 collector)
	{
		parentCollector = collector;
	}
	
	public RulesParser(CollectorV2 collector, List names)
	{
		this(collector);
		gpoList = names;
	}
	
	private Logger log = Logger.getInstance();
	
	/**
	 * Reads the rules from the registry key corresponding to the given type of rules and 
	 * returns a <code>List</code> containing the parsed rules
	 * 
	 * @param ruleType		type of rules to retrieve
	 */
	public List retrieveRules(String ruleType) throws CollectorException
	{
		// The MUI maps are rebuilt on each call, so references from an earlier rule type are not
		// translated or applied again.
		ruleNameMap = new HashMap();
		ruleDescMap = new HashMap();
		
		final String methodName = "retrieveRules";
		List rules;
		
		// The rule type must be one of the typeRegKeyMap labels. Any other label gives no registry
		// key.
		String regKey = (String) typeRegKeyMap.get(ruleType);
		
		try 
		{
			List rulesStrings = retrieveRulesStrings(regKey);
			
			log.debug("Retrieved " + rulesStrings.size() + " from registry key: " + regKey);
			
			rules = new ArrayList();
			for (int i = 0; i < rulesStrings.size(); i++) 
			{
				FirewallRule rule = parseRuleString((String)rulesStrings.get(i));
				
				// Only rules read from the default policy key are flagged as defaults, and the
				// flag is decided by matching the rule-type label.
				if ("Default firewall rules".equals(ruleType)) 
				{
					rule.setIsDefault(true);
				} 
				else 
				{
					rule.setIsDefault(false);
				}

				rules.add(rule);
				
				log.debug("Rule " + rule.getName() + " added to list");
			}
			
			// Translation runs only after every rule string is parsed, because parsing is what
			// fills ruleNameMap and ruleDescMap.
			translateRuleNames();
			translateDescriptions();
		} 
		catch (NoSuchKeyException nske) 
		{		
			log.error("Error occured in retrieveRules: " + nske);
			// A missing registry key is reported as a warning naming the key, while other registry
			// failures become a generic error.
			throw new CollectorException("HCVHC0019W", "com.ibm.jac.msg.CollectorMessages", Utils.getMessage("HCVHC0019W"), new Object[]{regKey});
		} 
		catch (RegistryException e) 
		{
			log.error("Error occured in retrieveRules: " + e);

			parentCollector.stackTrace(e, this.getClass().getName(),
					methodName);

			throw new CollectorException("HCVHC0000E", "com.ibm.jac.msg.CollectorMessages", 
					Utils.getMessage("HCVHC0000E"), new Object[] { 
						"win.multi.WindowsAdvFirewallV1",
						methodName, e.getClass().getName() });
		}	
		return rules;
	}
	
	/**
	 * Parses the given rule string and initializes the attributes of the FirewallRule object accordingly
	 *
	 * <br> Sample string: <Name=Remote Desktop - User Mode (TCP-In)|Active=TRUE|Dir=In|
	 * Protocol=6|LPort=3389|App=%SystemRoot%\system32\svchost.exe|Svc=termservice|Action=Allow|EmbedCtxt=Remote Desktop>	
	 * @param ruleString
	 */
   private FirewallRule parseRuleString( String ruleString, boolean isForGPO, final String gpoName )
   {

      FirewallRule rule = null;
      if ( isForGPO )
      {
         rule = new FirewallRule( gpoName, false );
      }
      else
      {
         rule = new FirewallRule();
      }

      Map keyValuePairs = new HashMap();

      /* Extract all key-value pairs */
      log.debug( "Parsing rule: " + ruleString );
      StringTokenizer stKeysAndValues = new StringTokenizer( ruleString, KEYS_SEPARATOR );
      while ( stKeysAndValues.hasMoreTokens() )
      {

         String keyAndValue = stKeysAndValues.nextToken().trim();
         log.debug( "Token obtained: " + keyAndValue );
         // Tokens without '=' carry no attribute and are skipped instead of failing the whole
         // rule.
         if ( keyAndValue.indexOf( KEY_VALUE_DELIMITER ) == -1 )
         {
            log.debug( "Not a key-value pair: " + keyAndValue );
            continue;
         }

         // '=' acts as a tokenizer delimiter, so only the text between the first and second '='
         // becomes the value; a key with nothing after its '=' gets an empty value.
         StringTokenizer stKeyAndValue = new StringTokenizer( keyAndValue, KEY_VALUE_DELIMITER );
         String key = stKeyAndValue.nextToken().trim();
         String value = stKeyAndValue.hasMoreTokens() ? stKeyAndValue.nextToken().trim() : "";

         /* Add key-value pair into map (List of values for each key) */
         List values = (List) keyValuePairs.get( key );
         if ( values == null )
         {
            values = new ArrayList();
            keyValuePairs.put( key, values );
         }

         // A key may appear several times in one rule, for example one LPort entry per port, so
         // every occurrence is kept in order.
         values.add( value );
      }
      
      List altNames = (List)keyValuePairs.get( KEY_ALT_NAME );
      String altName = "";
      // Rules from the group policy script have no AltName prefix, so the alternative name stays
      // empty unless the rule string itself contains one.
      if ( isForGPO )
      {
         /* Only set the alternative name in case it is not null */
         if ( null != altNames )
         {
            altName = (String)altNames.get( 0 );
         }
      }
      else
      {
         // Rule strings from the registry always start with AltName, so the first AltName entry is
         // used without a null check.
         altName = (String)altNames.get( 0 );
      }

      // Name =
      List values = (List) keyValuePairs.get( KEY_NAME );
      String ruleName = (String) values.get( 0 );
      if ( ruleName.startsWith( "@" ) )
      {
         /* Name attribute is an MUI string - add to map so that it will be translated later */
         List rules = (List) ruleNameMap.get( ruleName );
         if ( rules == null )
         {
            rules = new ArrayList();
            ruleNameMap.put( ruleName, rules );
         }

         // An MUI name is shown as the alternative name until translateRuleNames replaces it.
         // Rules with an untranslatable reference keep this name.
         rule.setName( altName );
         rules.add( rule );
      }
      else
      {
         rule.setName( ruleName );
         log.debug( "Rule name: " + ruleName );
      }

      values = (List) keyValuePairs.get( KEY_DIR );
      // A missing Dir or Action is logged, and the rule is still returned with that attribute left
      // unset.
      if ( values == null )
      {
         /* Unexpected - 'Dir' is missing;;log clear error message but don't stop */
         log.error( "Invalid rule string: 'Dir' is missing!: " + ruleString );
      }
      else
      {
         String dir = (String) values.get( 0 );
         rule.setDirection( dir );
         log.debug( "Rule direction: " + dir );
      }

      values = (List) keyValuePairs.get( KEY_ACTION );
      if ( values == null )
      {
         /* Unexpected - 'Action' is missing;;log clear error message but don't stop */
         log.error( "Invalid rule string: 'Action' is missing!: " + ruleString );
      }
      else
      {
         String action = (String) values.get( 0 );
         rule.setAction( action );
         log.debug( "Rule action: " + action );
      }

      rule.setService( retrieveKeyValue( keyValuePairs, KEY_SVC, false ) );

      rule.setApplication( retrieveKeyValue( keyValuePairs, KEY_APP, false ) );

      rule.setProfiles( retrieveKeyValue( keyValuePairs, KEY_PROFILE, true ) );

      rule.setProtocol( retrieveKeyValue( keyValuePairs, KEY_PROTOCOL, true ) );

      /* Handle local address */
      String ipv4Address = retrieveKeyValue( keyValuePairs, KEY_LA4, true );
      String ipv6Address = retrieveKeyValue( keyValuePairs, KEY_LA6, true );
      String localAddress;
      if ( DEFAULT_VALUE_ANY.equals( ipv4Address ) && DEFAULT_VALUE_ANY.equals( ipv6Address ) )
      {
         localAddress = DEFAULT_VALUE_ANY;
      }
      else
      {
         localAddress = ipv4Address + ITEMS_DELIMITER + ipv6Address;
      }
      rule.setLocalAddress( localAddress );

      /* Handle remote address */
      ipv4Address = retrieveKeyValue( keyValuePairs, KEY_RA4, true );
      ipv6Address = retrieveKeyValue( keyValuePairs, KEY_RA6, true );
      String remoteAddress;
      // Same rule as for the local address: "Any" only when both the IPv4 and the IPv6 remote
      // address are unrestricted.
      if ( DEFAULT_VALUE_ANY.equals( ipv4Address ) && DEFAULT_VALUE_ANY.equals( ipv6Address ) )
      {
         remoteAddress = DEFAULT_VALUE_ANY;
      }
      else
      {
         remoteAddress = ipv4Address + ITEMS_DELIMITER + ipv6Address;
      }
      rule.setRemoteAddress( remoteAddress );

      rule.setLocalPort( retrieveKeyValue( keyValuePairs, KEY_LPORT, true ) );

      rule.setRemotePort( retrieveKeyValue( keyValuePairs, KEY_RPORT, true ) );

      String strValue = retrieveKeyValue( keyValuePairs, KEY_ACTIVE, false );
      // Activity and edge traversal are true only for a case-insensitive "true", so the registry
      // value "TRUE" also counts. Any other text means false.
      boolean isActive = "true".equalsIgnoreCase( strValue );
      rule.setActive( isActive );

      strValue = retrieveKeyValue( keyValuePairs, KEY_EDGE, false );
      boolean isEdge = "true".equalsIgnoreCase( strValue );
      rule.setEdge( isEdge );

      String description = retrieveKeyValue( keyValuePairs, KEY_DESC, false );
      // Desc defaults to an empty string, so a rule without a description never reaches the MUI
      // map.
      if ( description.startsWith( "@" ) )
      {
         /* Description is an MUI string - add to map so that it will be translated later */
         List items = (List) ruleDescMap.get( description );
         if ( items == null )
         {
            items = new ArrayList();
            ruleDescMap.put( description, items );
         }

         items.add( rule );
      }
      else
      {
         rule.setDescription( description );
      }

      rule.setAltName( altName );
      return rule;
   }

	/**
	 * Parses the given rule string and initializes the attributes of the FirewallRule object accordingly
	 *
	 * <br> Sample string: <Name=Remote Desktop - User Mode (TCP-In)|Active=TRUE|Dir=In|
	 * Protocol=6|LPort=3389|App=%SystemRoot%\system32\svchost.exe|Svc=termservice|Action=Allow|EmbedCtxt=Remote Desktop>	
	 * @param ruleString
	 */
	private FirewallRule parseRuleString(String ruleString)
	{						
		// Registry rules are not tied to any group policy object, so no policy name is passed.
		return parseRuleString( ruleString, false, null );
	} /* End parseRuleString */
	
	/**
	 * Returns all retrieved rules from the given registry key
	 *
	 * @param 		regKey			registry key containing the rules
	 */
	private List retrieveRulesStrings(String regKey) throws NoSuchKeyException, RegistryException
	{
		// Every value under the key is one rule, and rule order follows the registry enumeration
		// order.
		List rulesStrings = new ArrayList();
		
		RegistryKey rk = new RegistryKey(regKey);
		for (Enumeration e = rk.valueElements(); e.hasMoreElements() ;) 
		{	
			RegistryValue rVal = rk.getValue((String)e.nextElement());
			// Each rule string is prefixed with an AltName pair built from the registry value
			// name, so every rule parsed from the registry carries a fallback name even when its
			// Name is an MUI reference.
			String ruleString = "AltName=" + rVal.getName() + "|" + rVal.getData();
			
			log.debug("Obtained rule string: " + ruleString);		

			rulesStrings.add(ruleString);
		}
		return rulesStrings;	
	} /* End retrieveRulesStrings */
	
	/**
	 * Returns the value for the given key from the given map. If no value was found
	 * for this key, the default value is returned
	 */
	private String retrieveKeyValue(Map keyValuePairs, String keyName, boolean acceptMultipleValues)
	{
		String strKeyValue;
		
		List values = (List)keyValuePairs.get(keyName);
		if (values == null)
		{
			// A missing key falls back to defaultValuesMap. Keys with no entry there, such as Dir
			// or Action, would yield null.
			strKeyValue = (String)defaultValuesMap.get(keyName);
			
			log.debug("Using default value for " + keyName + ": " + strKeyValue);
		}
		else
		{			
			// Multiple values are joined with ", " in their original order, e.g. LPort=80 and
			// LPort=443 become "80, 443". Single-valued keys keep only the first occurrence.
			if (acceptMultipleValues)
			{
				strKeyValue = "";
				
				for(int i = 0; i < values.size() - 1; i++)
				{				
					strKeyValue += values.get(i) + ITEMS_DELIMITER;
				}
				strKeyValue += values.get(values.size() - 1);
			}
			else
			{
				strKeyValue = (String)values.get(0); 
			}
		}
		
		log.debug("Key " + keyName + "has value: " + strKeyValue);
		
		return strKeyValue;
	} /* End retrieveKeyValue */
	
	/**
	 * Loads the MUI translations for rule names stored in this <code>Map</code> and
	 * resets the rule's name with the translated one
	 */
	private void translateRuleNames() throws CollectorException
	{		
		Map translations = new MUITranslator(parentCollector).translate(ruleNameMap.keySet());
		
		log.debug("Translated rule names using MUI");
		
		for (Iterator i = ruleNameMap.keySet().iterator(); i.hasNext() ;)
		{
			String strUntranslatedName = (String)i.next();
			String strTranslatedName = (String)translations.get(strUntranslatedName);
						
			// When the translator returns the reference unchanged, the rule keeps the alternative
			// name set during parsing.
			if (!strUntranslatedName.equals(strTranslatedName))
			{			
				List rules = (List)ruleNameMap.get(strUntranslatedName);
				
				for (int j = 0; j < rules.size() ; j++) 
				{
					FirewallRule rule = (FirewallRule)rules.get(j); 
					
					rule.setName(strTranslatedName);	
					
					log.debug("Translated " + strUntranslatedName + " into " + strTranslatedName);
				}
			}
		}
	} /* End translateRuleNames */
	
	/**
	 * Loads the MUI translations for rule descriptions stored in this <code>Map</code> and
	 * resets the rule's description with the translated one
	 */
	private void translateDescriptions() throws CollectorException
	{		
		Map translations = new MUITranslator(parentCollector).translate(ruleDescMap.keySet());
		
		log.debug("Translated rules description using MUI");
		
		for (Iterator i = ruleDescMap.keySet().iterator(); i.hasNext() ;)
		{
			String strUntranslatedDesc = (String)i.next();
			String strTranslatedDesc = (String)translations.get(strUntranslatedDesc);
						
			List rules = (List)ruleDescMap.get(strUntranslatedDesc);
				
			for (int j = 0; j < rules.size() ; j++) 
			{
				FirewallRule rule = (FirewallRule)rules.get(j); 
				
				// Unlike names, descriptions are always overwritten with the translator's result,
				// even when it equals the untranslated reference.
				rule.setDescription(strTranslatedDesc);
				
				if (!strUntranslatedDesc.equals(strTranslatedDesc))
				{	
					log.debug("Translated " + strUntranslatedDesc + " into " + strTranslatedDesc);
				}
			}
		}
	}
   
   public List retrieveGPRules() throws CollectorException
   {
      List grList = new ArrayList();
      
      /* Check key availability, so that we throw an exception if it is missing */
      Utils.checkRegistry( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Policies\\Microsoft", parentCollector );
      
      /* Retrieve the GPO rules for all supported versions of Windows */      
      grList.addAll( retrieveGPWFRules() );
      // The backslashes are escaped twice because the path is handed to the script as an argument.
      grList.addAll( retrieveGPWFASRules( "SOFTWARE\\\\Policies\\\\Microsoft\\\\WindowsFirewall\\\\FirewallRules" ) );
      
      return grList;
   }
   
   private List retrieveGPWFRules() throws CollectorException
   {
     WFToWFASRulesMapper mapper = new WFToWFASRulesMapper( parentCollector, gpoList );
     return mapper.retrieveRulesData();
   }
   
   private List retrieveGPWFASRules( final String regKey ) throws CollectorException
   {
      List gpoRules = new ArrayList();
      ruleNameMap = new HashMap();
      ruleDescMap = new HashMap();

      ScriptRuntime sr = new ScriptRuntime( "GetGPOData.vbs", parentCollector );
      sr.addArgument( regKey );
      sr.addArgument( "E" );
      sr.addArgument( "N" );
      // The script writes UTF-16 output, which must match the UTF-16LE decoding used by
      // runAndParse below.
      sr.addArgument( "//U" ); // Enforce UTF-16 encoding for the output
      PropertiesRuntimeParser propParser = new PropertiesRuntimeParser( sr );      
      try {
         propParser.runAndParse( "UTF-16LE" );
         // Any output on the error stream is treated as failure, even when the exit code is zero.
         if ( propParser.getScriptRuntime().getExitValue() != 0 ||
               propParser.getErrorMessage().trim().length() > 0 )
            {                  
               String errorMsg = propParser.getErrorMessage();
               log.error( "-- ScriptRuntime returned exitValue != 0 and message: " + errorMsg );
               
               throw new CollectorException( "HCVHC0014E", "com.ibm.jac.msg.CollectorMessages",
                        Utils.getMessage( "HCVHC0014E" ), new Object[] {
                           "GetGPOData.vbs",
                           errorMsg } );
            }
  
         for (Iterator i = gpoList.iterator(); i.hasNext(); )
         {
            String gpoName = (String) i.next();
            ArrayList nodes = propParser.getNodesWithName( gpoName );
            
            if ( null != nodes )
            {
               // A group policy object is processed only when the script output holds exactly one
               // node for it. Zero or several matching nodes are skipped.
               if ( nodes.size() == 1 )
               {
                  PropertiesRuntimeParser.Node gpoNode =
                     (PropertiesRuntimeParser.Node) nodes.get( 0 );
                  
                  // Each property of the node is one complete rule string, so each one becomes a
                  // separate rule tagged with the policy object's name.
                  for ( Iterator propNames = gpoNode.getProperties().iterator();
                     propNames.hasNext(); )
                  {
                     String propName = (String)propNames.next();
                     String ruleString = gpoNode.getProperty( propName );
                     log.debug("ruleString="+ ruleString );
                     
                     FirewallRule curRule = parseRuleString( ruleString, true, gpoName );
                     gpoRules.add( curRule );
                  }
               }
            }
         }
         translateRuleNames();
         translateDescriptions();
      } catch (ParseException e) {         
         parentCollector.stackTrace(e, this, "retrieveGPWFASRules");
         // Parse failures are turned into a collector exception that names the script.
         throw e.getCollectorException( "GetGPOData.vbs" );
      }
      
      return gpoRules;
   }
} /* End of class RulesParser */
