package any.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Runs a helper program and reads its output in the properties form: "[node name]" opens a node,
 * "name=value" (split at the first '=') adds a property to the open node, blank lines are skipped.
 * Any other line, or a property before any node, is a ParseException. Nodes and properties keep
 * their order.
 */
public class PropertiesRuntimeParser {

    private final ScriptRuntime scriptRuntime;
    private final ArrayList nodes = new ArrayList();
    private String errorMessage = "";

    public PropertiesRuntimeParser(ScriptRuntime scriptRuntime) {
        this.scriptRuntime = scriptRuntime;
    }

    /**
     * Runs the program and parses its output, read in the given encoding. The output of a program
     * that exits non-zero is not parsed.
     */
    public void runAndParse(String encoding) throws ParseException, CollectorException {
        scriptRuntime.run(encoding);
        // The error text is taken before the exit check, so a failed run keeps it too.
        errorMessage = scriptRuntime.getError();
        // Nodes from an earlier run are dropped even when this run fails, so a failed run leaves
        // no nodes.
        nodes.clear();
        if (scriptRuntime.getExitValue() != 0) {
            return;
        }
        // Splits on LF or CRLF, so Windows output leaves no '\r' at the end of values.
        String[] lines = scriptRuntime.getOutput().split("\r?\n");
        Node node = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int eq = line.indexOf('=');
            if (line.trim().length() == 0) {
                continue;
            } else if (line.startsWith("[") && line.endsWith("]")) {
                // The brackets are stripped. "[]" gives a node named "", and "[a=b]" is a node,
                // because brackets are checked before '='.
                node = new Node(line.substring(1, line.length() - 1));
                nodes.add(node);
            } else if (eq != -1 && node != null) {
                // The line is split at the first '=', so "a=x=y" sets a to "x=y". A repeated name
                // keeps its first position but takes the last value.
                node.properties.put(line.substring(0, eq), line.substring(eq + 1));
            } else {
                // Line numbers count from 1 over all split lines, blank ones included.
                throw new ParseException("Line " + (i + 1) + " is neither a node nor a property of one: " + line);
            }
        }
    }

    public ScriptRuntime getScriptRuntime() {
        return scriptRuntime;
    }

    /** What the program wrote to its standard error, "" when nothing. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public ArrayList getNodes() {
        // This is the live list, which the next runAndParse clears.
        return nodes;
    }

    public ArrayList getNodesWithName(String name) {
        ArrayList found = new ArrayList();
        for (int i = 0; i < nodes.size(); i++) {
            // Names must match exactly, case included, and found nodes keep their order.
            if (((Node) nodes.get(i)).getName().equals(name)) {
                found.add(nodes.get(i));
            }
        }
        return found;
    }

    public static class Node {

        private final String name;
        private final Map properties = new LinkedHashMap();

        Node(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getProperty(String property) {
            return (String) properties.get(property);
        }

        /** The property names, in the order they came. */
        public Set getProperties() {
            return properties.keySet();
        }
    }
}
