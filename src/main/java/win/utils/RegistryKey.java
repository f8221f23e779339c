/*
 * Reads a registry key in its constructor by running reg query with standard error merged into
 * standard output, then sorts each line. ERROR lines are kept for the exception, and lines
 * matching VALUE_LINE become RegistryValue entries in output order. The first other non-blank line
 * is taken as the key line, and every later one is counted as a subkey. A non-zero exit becomes
 * NoSuchKeyException carrying the gathered errors, while a failed start or an interruption becomes
 * RegistryException. Lookups by name then read only the stored map.
 */
package win.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A registry key, read once through <code>reg query &lt;key&gt;</code>: the key line, one line per
 * value ("    name    TYPE    data"), then the full path of each direct subkey.
 */
public class RegistryKey {

    /**
     * Four spaces, the value name, the type, then optional data. The name is lazy, so it ends at
     * the first four-space run that is followed by a REG_ type. For example, '    EnableFirewall
     * REG_DWORD    0x1' gives the name EnableFirewall and the data 0x1.
     */
    private static final Pattern VALUE_LINE = Pattern.compile("^ {4}(.+?) {4}(REG_[A-Z_]+)(?: {4}(.*))?$");

    private final String path;
    private final Map values = new LinkedHashMap();
    private int numberSubkeys;

    public RegistryKey(String path) throws NoSuchKeyException, RegistryException {
        this.path = path;
        StringBuffer errors = new StringBuffer();
        int exitValue;
        try {
            Process proc = new ProcessBuilder(new String[] { "reg", "query", path }).redirectErrorStream(true).start();
            // Nothing is written to the program, so its standard input is closed at once.
            proc.getOutputStream().close();
            BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            boolean keyLineSeen = false;
            String line;
            while ((line = out.readLine()) != null) {
                Matcher value = VALUE_LINE.matcher(line);
                if (line.startsWith("ERROR:")) {
                    errors.append(line);
                } else if (value.matches()) {
                    // A value printed with no data, as in '    Name    REG_SZ', has no group 3 and
                    // stores an empty string.
                    String data = value.group(3) == null ? "" : value.group(3);
                    values.put(value.group(1), new RegistryValue(value.group(1), data));
                } else if (line.trim().length() > 0 && keyLineSeen) {
                    numberSubkeys++;
                } else if (line.trim().length() > 0) {
                    keyLineSeen = true;
                }
            }
            exitValue = proc.waitFor();
        } catch (IOException e) {
            throw new RegistryException("Could not run reg query " + path + ": " + e);
        } catch (InterruptedException e) {
            throw new RegistryException("Interrupted reading " + path);
        }
        // Any non-zero exit is reported as a missing key, whatever the ERROR lines say.
        if (exitValue != 0) {
            throw new NoSuchKeyException(path + ": " + errors);
        }
    }

    public int getNumberSubkeys() {
        return numberSubkeys;
    }

    /** The names of the key's values, in the order reg query gives them. */
    public Enumeration valueElements() {
        return Collections.enumeration(values.keySet());
    }

    public RegistryValue getValue(String name) throws NoSuchValueException {
        RegistryValue value = (RegistryValue) values.get(name);
        if (value == null) {
            throw new NoSuchValueException(name + " in " + path);
        }
        return value;
    }

    public String getStringValue(String name) throws NoSuchValueException {
        return getValue(name).getData();
    }
}
