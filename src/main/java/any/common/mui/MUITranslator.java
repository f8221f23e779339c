package any.common.mui;

import any.common.CollectorException;
import any.common.Logger;
import any.common.ParseException;
import any.common.PropertiesRuntimeParser;
import any.common.ScriptRuntime;

import com.ibm.jac.Collector;
import com.ibm.jac.CollectorV2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Resolves a batch of MUI strings by running TranslateMui.exe once per chunk of arguments. The
 * chunks keep each command line under MAX_COMMAND_LENGTH. State is rebuilt on every translate
 * call, so an instance must not be used by two callers at once.
 */
public class MUITranslator {

    /**
     * The copyright statements to be embedded in the class file.
     */
    public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp.\n\nCopyright Example Corp. 2003, 2005. All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n";

    /**
     * A String that contains the RCS revision identifier for this class.
     */
    private static final String revision = " @(#)69  1.1  src/hc/client/collectors/any/common/mui/MUITranslator.java, hc.collectors.win, scmweb, 090310a  3/3/09  06:41:57 ";

    
    /** Name of the executable to translate mui strings **/
    private static final String SCRIPT_MUITRANSLATOR = "TranslateMui.exe";

    /**
     * Many command processors have serious limitations on the length of the
     * command string that can be executed. This class needs to know
     * about this limit to build command arguments of defined length.
     */
    private static final int MAX_COMMAND_LENGTH = 3500;


    protected final CollectorV2 ownerCollector;
    
    /**
     * Maps each input string to its parsed MUIString, including inputs that are not MUI strings,
     * so every input gets an entry in the result.
     */
    protected HashMap inputToMUIString = new HashMap();

    /** A map whose keys are library paths and values are IDMUIMapping beans */
    protected HashMap resourcePathToIDMappingBean = new HashMap();
    
    /** used to log trace messages */
    private static Logger log = Logger.getInstance();

    /**
     * constructor
     * @param collector the collector that owns this translator
     */
    public MUITranslator(CollectorV2 collector) {
        ownerCollector = collector;
    }

    /**
     * Performs the translation logic for a given list of mui/regular strings.
     *
     * The method returns a map whose keys are the original mui/regular strings
     * and the values are the localized strings returned by the MUITranslator
     * (TranslateMui.exe);
     *
     * Strings that are not MUIStrings or could not be translated are mapped
     * to themselves.
     *
     * @param muiStringsCol A collection of strings which needs to be translated.
     * @return The map where the keys are the strings passed to this method and
     *      the values are the translations provided by TranslateMui.exe.
     *
     * @throws CollectorException
     */
    public HashMap translate(Collection muiStringsCol) throws
        CollectorException {

        // An empty or null input gives an empty map, and TranslateMui.exe is not run.
        HashMap translatedStringsMap = new HashMap();

        //Don't attempt to translate an empty map
        if ((muiStringsCol == null) || (muiStringsCol.isEmpty())) {
            return translatedStringsMap;
        }

        //initialize class data
        initialize(muiStringsCol);

        //Prepare command line to run TranslateMui.exe.
        //Break into chunks so that each command string doesn't exceeds
        //this platform command length limitation
        List argSets = prepareCommandArguments();

        //For each chunk of command args run TranslateMui.exe
        for (Iterator iter = argSets.iterator(); iter.hasNext(); ) {
            String[] nextCommandArgs = (String[])iter.next();

            //run TranslateMui.exe with the prepared args
            try {
                // Only a ParseException is caught per chunk. A CollectorException for a non-zero
                // exit code propagates out and ends the whole translation.
                runTranslator(nextCommandArgs);
            } catch (ParseException pe) {
                //Log parser errors and go on with the next chunk
                log.error("Got exception while parsing MUITranslator output: " +
                    pe.getMessage());
                ((Collector) ownerCollector).stackTrace(pe, "MUITranslator",
                    "translate");
            }
        }

        // Results are read back from the MUIString objects, which runTranslator updated through
        // the IDMUIMapping beans that share them.
        for (Iterator iter =inputToMUIString.values().iterator();  iter.hasNext(); ) {
            MUIString muiStringEntry = (MUIString) iter.next();
            String pattern = muiStringEntry.getPattern();

            //if the MUIString didn't return any result, we'll use the original pattern
            //it may be that the library is not installed on this node,
            //and some collectors depend on the result
            
            translatedStringsMap.put(pattern, muiStringEntry.getTranslatedPattern());
        }

        return translatedStringsMap;
    }

    /**
     * Initializes the class objects.
     * Initializes the maps to store translations
     * @param muiStringsCol - the collection contains the MUIStrings that should be translated.
     */
     private void initialize(Collection muiStringsCol) {

        // Both maps are cleared, so results from an earlier translate call never leak into this
        // one.
        inputToMUIString.clear();

        resourcePathToIDMappingBean.clear();
        //Iterate over MUIStrings passed by the caller.
        //Group all resource IDs with the same resource path together.
        for (Iterator iter = muiStringsCol.iterator(); iter.hasNext(); ) {
            
            String input = (String) iter.next();
            MUIString muiEntry = new MUIString(input);
            // Duplicate inputs replace the earlier entry under the same key, so each distinct
            // string yields one result.
            inputToMUIString.put(input, muiEntry);
            
            if (!muiEntry.isMUIString()) {
                continue;
            }
            
            //Ensure the path to resource library has envirmnent variables resolved
            String resourcePath = muiEntry.getResolvedPath();

            //Get all of the MUIStrings in the library that needs processing
            IDMUIMapping idMUIEntry = (IDMUIMapping)
                resourcePathToIDMappingBean.get(resourcePath);

            //If this is the first id for this resource path - create a new storage bean
            if (idMUIEntry == null) {
                idMUIEntry = new IDMUIMapping(resourcePath);
            }

            //Add the current id to the storage bean for its resource path
            idMUIEntry.add(muiEntry);

            //Store up-to-date resource path to IDs bean
            resourcePathToIDMappingBean.put(resourcePath, idMUIEntry);
        }
    }

    /**
     * Processes the data in the bean structured
     * (resourcePathToIDMappingBean, a global map of the class).
     * Converts the data into format acceptable by TranslateMui.exe and returns a prepared list of command arguments.
     * @return the argument list ready to be executed by TranslateMui.exe
     */
     private List prepareCommandArguments() {
        List result = new ArrayList();

        ArgsBuilder argsBuilder =
            new ArgsBuilder(MAX_COMMAND_LENGTH, ":");

        for (Iterator keyIter =
            resourcePathToIDMappingBean.values().iterator(); keyIter.hasNext(); ) {

            IDMUIMapping idMuiMappingEntry = (IDMUIMapping) keyIter.next();

            Set libIdsSet = idMuiMappingEntry.getIDsSet();

            // The path is quoted because it may contain spaces. ArgsBuilder counts 2 extra
            // characters for these quotes.
            String quotedPath = "\"" + idMuiMappingEntry.getPath() + "\"";

            Set remainingResourceIDs = null;

            // A non-null return means the current chunk is full. The finished chunk is stored, the
            // builder is emptied, and the leftover IDs of the same library are offered again.
            while ((remainingResourceIDs =
                argsBuilder.add(quotedPath, libIdsSet)) != null) {

                //Save the args built so far
                result.add(argsBuilder.getReadyArguments());

                argsBuilder.reset();

                //Update the set
                libIdsSet = remainingResourceIDs;
            }
        }
        //Save the last builder results
        result.add(argsBuilder.getReadyArguments());

        return result;
    }
    /**
     * Executes TranslateMui.exe.
     * @param args - the arguments to pass to TranslateMui.exe.
     * @throws ParseException - upon parse error.
     * @throws CollectorException - any unexpected error.
     */
    private void runTranslator(String[] args) throws ParseException, CollectorException {

    	// creates the ScriptRuntime object.
        ScriptRuntime sr = new ScriptRuntime(SCRIPT_MUITRANSLATOR,
                ownerCollector);
        // sets the arguments.
        sr.addArgument(args);
        // /////////////////////////////////////////////////////////////////
        // Constructs a PropertiesRuntimeParser instance.
        // /////////////////////////////////////////////////////////////////
        PropertiesRuntimeParser prp =
            new PropertiesRuntimeParser(sr);
        // The output is read as UNICODE, because localized strings may contain non-ASCII text.
        prp.runAndParse("UNICODE");

        // /////////////////////////////////////////////////////////////////
        // Retrieves an encapsulated ScriptRuntime object, then
        // ensures it was completed successfully by checking its
        // exit value.
        // /////////////////////////////////////////////////////////////////

        if (prp.getScriptRuntime().getExitValue() != 0) {
            String errMessage = prp.getErrorMessage();
            throw new CollectorException(
                "HCVHC0014E",
                "The {0} executable file returned the following error message: {1}.",
                new Object[] { SCRIPT_MUITRANSLATOR, errMessage });
        }

        ArrayList nodes = prp.getNodes();

        for (Iterator iter = nodes.iterator(); iter.hasNext(); ) {

            PropertiesRuntimeParser.Node curNode = (PropertiesRuntimeParser.Node)iter.next();

            String path = curNode.getName();

            // Node names are matched against the resolved paths used as map keys. The output must
            // therefore echo the path exactly as it was passed, without the quotes.
            IDMUIMapping idMUIMapping = (IDMUIMapping) resourcePathToIDMappingBean.get(path);

            //If the path is not in the list this is not our entry.
            //Most probably it belongs to the next command
            //so just ignore it for now.
            if (idMUIMapping == null) {
                continue;
            }
            
            log.debug("Reading resources for library: " + path);

            String nodeErrorMsg = curNode.getProperty("ERROR");

            // An ERROR property on a library node skips all of its IDs. Those strings keep their
            // untranslated pattern.
            if (nodeErrorMsg != null) {

                log.error(
                    "An error was returned by MUITranslator for this library: " 
                    + nodeErrorMsg);
                
                continue;
            }

            for (Iterator keyIter = idMUIMapping.getIDsSet().iterator();
                keyIter.hasNext(); ) {

                String libId = (String) keyIter.next();

                // Each ID is looked up as a property named by the ID itself. A failure may instead
                // be reported under "<id>_ERROR".
                String localizedString = curNode.getProperty(libId);

                //If we couldn't get localized string
                if (localizedString == null) {

                    //Check if returning localize string failed because got an error
                    String errKey = libId + "_ERROR";

                    String errorDescription = curNode.getProperty(errKey);

                    if (errorDescription != null) {
                        log.error(
                            "An error was returned by MUITranslator for this " +
                            "this ID: " + libId + " ERR: " + errorDescription);
                    }

                    continue;
                }
                
                log.debug("Got resource string: [" + libId + "]->[" + localizedString + "]");
                
                idMUIMapping.setTranslatedPattern(libId, localizedString);
                
            }
        }
    }

    /**
     * This is a bean that just groups a path and a set of resources IDs
     * together.
     * It is used for convenience only and to create a
     * resource_path->[list of resource IDs] mapping.
     * NOTE only the methods that will be used are implemented
     */
    static class IDMUIMapping {

        /** The path to this resource */
        private String resolvedPath = null;

        /**
         * A map of (key-value) = [resource ID -> MUIString]
         * where resource ID is a mui id and MUIString is
         * a class holding the mui pattern as well as the translated pattern (the localized string).
         */
        private HashMap muiResourceIdToMUIString = new HashMap();

        public IDMUIMapping(String resolvedPathP) {

            resolvedPath = resolvedPathP;
        }

        public String getPath() {

            return resolvedPath;
        }

        public void add(MUIString muiStringP) {

            muiResourceIdToMUIString.
                put(muiStringP.getId(), muiStringP);
        }

        public void setTranslatedPattern(String libId, String localizedString) {
            
            MUIString currMUIstringEntry = (MUIString) muiResourceIdToMUIString.get(libId);
            
            if (currMUIstringEntry != null) {
                currMUIstringEntry.setTranslatedPattern(localizedString);
            }
            
        }
        
        public Set getIDsSet() {

            // A copy of the IDs is returned, because ArgsBuilder.add removes items from the set it
            // is given. This keeps the bean's own IDs intact for reading the results.
            return new HashSet(muiResourceIdToMUIString.keySet());
        }
    }

    /**
     * This class is used to build arguments in a well-defined way.
     * The argument sets are built incrementally using the <code>add</code>
     * method. When there is no space for additional arguments the n left
     * arguments are returned and the current arguments are used as a
     * result. This result can be used to run the script using the
     * associated ScriptRuntime object. The reset() method should be
     * invoked in order to reset the class and be able to invoke
     * the <code>add</code> method again.
     * The class is also caple to manage arguments that define maps, using
     * a combining string to combine keys and values (.i.e. key1:val1)
     */
    static class ArgsBuilder {

        final int maxLength;
        final String combSep;
        int lengthCounter = 0;
        ArrayList lengthCtrlArgsList = new ArrayList();

        public ArgsBuilder(int maxLen, String combinationSeparator) {

            maxLength = maxLen;
            combSep = combinationSeparator;
        }

        /**
         * Appends the quoted path and then one argument of IDs joined by combSep, such as
         * "12:34:56", stopping when maxLength is reached. It returns the set for a retry after
         * reset, or null when nothing is left to retry. With empty input it returns null and adds
         * nothing.
         */
        public Set add(String valBase, Set val) {
            if ((val == null) || (val.size() == 0)) {

                return null;
            }

            if ((valBase == null) || (valBase.length() == 0)) {

                return null;
            }
            
            //Too much data
            //  NOTE: Using each arg surrounded with '"' must add 2 to the length.
            //  A non-empty builder hands the set back so it is retried after a reset.
            if (maxLength < (lengthCounter + valBase.length() + 2)) {
                // If even the path alone does not fit into an empty builder, the library is
                // dropped, because returning null avoids an endless retry loop in the caller.
                return lengthCounter == 0 ? null : val;
            }
            //Add base to args list
            lengthCounter += 2; //for enclosing '"'
            lengthCounter += valBase.length();
            lengthCtrlArgsList.add(valBase);


            Iterator valIter = val.iterator();

            String firstValString = (String)valIter.next();
            valIter.remove();

            StringBuffer setBuffer = new StringBuffer();

            setBuffer.append(firstValString);

            while(valIter.hasNext()) {

                String nextValString = (String)valIter.next();
                //check limits, with the separator and the ID that would be added
                if (maxLength < (setBuffer.length() + combSep.length() + nextValString.length() + lengthCounter)) {
                    break;
                }
                //Add separator
                setBuffer.append(combSep);
                setBuffer.append(nextValString);
                // The consumed IDs are removed from the caller's set, so a returned set holds what
                // still has to be sent.
                valIter.remove();
            }

            lengthCounter += setBuffer.length();
            lengthCtrlArgsList.add(setBuffer.toString());

            //Check if there are leftovers. If yes return them
            if (!val.isEmpty()) {
                return val;
            }
            return null;
        }

        public void reset() {
            lengthCtrlArgsList.clear();
            lengthCounter = 0;
        }

        public String[] getReadyArguments() {
            return (String[])lengthCtrlArgsList.toArray(new String[0]);
        }
    }

}
