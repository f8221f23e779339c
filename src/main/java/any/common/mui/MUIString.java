package any.common.mui;

import any.common.ParameterParser;

import java.util.Properties;

/**
 * Represents a string that may be an MUI string of the form @PATH,-ID.
 * 
 * For example, given the following pattern,
 * @%SystemRoot%\system32\lanman.dll,-28457
 * the components are as follows:
 * getResolvedPath -> %SystemRoot%\system32\lanman.dll with the environment variables resolved
 * (the existence of the prefix marks that this is MUI string)
 * getId -> 28457
 * getPath -> %SystemRoot%\system32\lanman.dll
 * getPattern -> @%SystemRoot%\system32\lanman.dll,-28457
 * 
 */

public class MUIString {

    /**
     * The copyright statements to be embedded in the class file.
     */
    public static final String COPYRIGHT =
        "Licensed Materials - Property of Example Corp.\n\nCopyright Example Corp. 2003, 2005. All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n";

    /**
     * A String that contains the RCS revision identifier for this class.
     */
    private static final String revision =
        " @(#)68  1.1  src/hc/client/collectors/any/common/mui/MUIString.java, hc.collectors.win, scmweb, 090310a  3/3/09  06:41:55 ";


    /** The shortest MUIString pattern possible (1 char path and 1 digit id) */
    private static final int MINIMUM_PATTERN_LENGTH = 5;

    public static final String PATTERN_PREFIX = "@";
    public static final String PATTERN_SEPARATOR = ",-";

    protected static Properties envVars = null; //used to resolve environment variables

    final String inPattern; //the pattern of the MUIString
    String id = null; //the id of the MUIString
    String path = null; //the path of the library
    String resolvedPath = null; //the path of the library with env variables resolved
    boolean isMUIString = false; //flags whether this string is MUIString or regular string.
    String translatedPattern = null; //the translated pattern (as returned by the MUITranslator)

    /**
     * Constructor.
     * @param myInPattern the MUIString we want to tokenize.
     */
    public MUIString(String myInPattern) {

        // The raw input is kept as given so that it can serve as the lookup key in the map
        // returned by MUITranslator.translate.
        inPattern = myInPattern;
        // This returns null for anything that is not of the form @PATH,-ID. In that case path, id
        // and resolvedPath stay null and isMUIString stays false.
        String[] tokens = parsePattern(myInPattern);

        isMUIString = tokens != null;

        if (isMUIString) {
            path = tokens[0];
            id = tokens[1];
            resolvedPath = resolveVariables(path);
        }
        // The translation starts out as the input itself, so a string that never gets a localized
        // value maps back to itself.
        translatedPattern = inPattern; //to avoid nulls
    }

    /**
     * Returns whether this is a MUIString.
     * This method is used by consumers of this class (i.e. the regular collector)
     * to check whether same processing should be done.
     * @return true if this is an MUIString, false - otherwise
     */
    public boolean isMUIString() {
        return isMUIString;
    }

    /**
     * Returns the resolved path
     * @return the path from which this lib/mui string was extracted,
     * with env variables resolved
     */
    public String getResolvedPath() {
        return resolvedPath;
    }

    /**
     * Returns the id
     * @return the id of the MUIString (e.g. 2764 for the following example:
     * @%SystemRoot%\system32\lanman.dll,-2764) 
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the path from which this lib/mui string was extracted 
     * @return the path from which the string was extracted
     */
    public String getPath() {
        return path;
    }

    /**
     * return the pattern that was used to construct this object 
     * @return the pattern processed by this object
     */
    public String getPattern() {

        return inPattern;
    }
    /**
     * Sets the translated pattern. Used by collectors/translators to associate 
     * this object with a localized string
     * @param newTranslatedString - the new localized string for this mui string.
     */
    public void setTranslatedPattern(String newTranslatedString) {
    	translatedPattern = newTranslatedString;
    }
    
    /**
     * Returns the translated pattern (from mui to localized string)
     * @return the translated pattern
     */
    public String getTranslatedPattern() {
        return translatedPattern;
    }
    
    /**
     * Resolves environment strings (DOS variables) 
     * @param baseString the string to resolve
     * @return the resolved string
     */
    public static String resolveVariables(String baseString) {

        // A null input returns null without touching the environment cache.
        String resolvedPath = null;

        if (baseString == null) {
            return resolvedPath;
        }

        //cache the variables
        if (envVars == null) {
            // The environment is read once, on the first call that has a non-null input. Later
            // calls, from any instance, reuse the static Properties.
            envVars = ParameterParser.getEnvVariables();
        }

        resolvedPath = ParameterParser.replaceEnvVars(baseString, envVars);

        return resolvedPath;
    }

    /**
     * Parses the MUIString and returns a two element array containing the path
     * and the id as strings.
     * In case the pattern doesn't match [@PATH,-ID] the call will return null.
     *
     * Note that with the given implementation the path may contain special
     * characters etc.
     *
     * @param myMUIString The MUIString to parse.
     * @return Two element array where the first element is the path
     *      portion of the MUIString, and the second element the id.
     *      E.g. for @%SystemRoot%\system32\lanman.dll,-2764 it would be:
     *      element 0: %SystemRoot%\system32\lanman.dll 
     *      element 1: 2764
     */
    public static String[] parsePattern(String myMUIString) {
        // The array is only returned once both slots are filled. Every early exit returns null
        // instead.
        String[] tokens = new String[2];
        
        // MINIMUM_PATTERN_LENGTH is 5, the length of the shortest accepted form, "@a,-1": the
        // prefix, a 1-char path, the 2-char separator and a 1-digit id. A null argument throws
        // NullPointerException here instead of returning null.
        if ((myMUIString.length() < MINIMUM_PATTERN_LENGTH)
            || (!myMUIString.startsWith(PATTERN_PREFIX))) {

            return null;
        }

        // The last separator is used, so a path that itself contains ",-" stays whole. For
        // example, "@x,-y.dll,-12" gives the path "x,-y.dll" and the id "12".
        int separatorOffset = myMUIString.lastIndexOf(PATTERN_SEPARATOR);

        if (separatorOffset == -1) {
            return null;
        }

        String path = myMUIString.substring(PATTERN_PREFIX.length(),
            separatorOffset);

        String id =
            myMUIString.substring(separatorOffset + PATTERN_SEPARATOR.length());

        // This rejects an empty path, as in "@,-123", which passes the length check.
        if ((path == null) || (path.length() < 1)) {
            return null;
        }

        // This rejects a string that ends with the separator, as in "@abc.dll,-".
        if ((id == null) || (id.length() < 1)) {
            return null;
        }

        //The id must be numeric
        try {
            // The id must fit an int. Digits beyond the int range make it fail, so the whole
            // string is treated as a non-MUI string.
            Integer.parseInt(id);
        } catch (NumberFormatException nfex) {
            return null;
        }

        tokens[0] = path;
        tokens[1] = id;
        return tokens;
    }
}
