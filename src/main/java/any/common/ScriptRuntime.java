package any.common;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a helper program by name with its arguments: a .vbs script as
 * <code>cscript //NoLogo script args</code>, anything else directly. It keeps the exit value and
 * what the program wrote to its standard output and error.
 */
public class ScriptRuntime {

    private final String scriptName;
    private final CollectorV2 collector;
    private final List arguments = new ArrayList();
    /**
     * Until a run completes, the exit value is -1 and output and error are "". A run that throws
     * keeps the earlier values.
     */
    private int exitValue = -1;
    private String output = "";
    private String error = "";

    public ScriptRuntime(String scriptName, CollectorV2 collector) {
        this.scriptName = scriptName;
        this.collector = collector;
    }

    public void addArgument(String argument) {
        arguments.add(argument);
    }

    public void addArgument(String[] args) {
        arguments.addAll(Arrays.asList(args));
    }

    public int getExitValue() {
        return exitValue;
    }

    String getOutput() {
        return output;
    }

    String getError() {
        return error;
    }

    /** Runs the program to its end, reading its standard output and error in the given encoding. */
    void run(String encoding) throws CollectorException {
        List command = new ArrayList();
        // The extension is matched in any case, so "X.VBS" also runs through cscript.
        if (scriptName.toLowerCase().endsWith(".vbs")) {
            command.add("cscript");
            command.add("//NoLogo");
        }
        command.add(scriptName);
        command.addAll(arguments);
        try {
            Process proc = new ProcessBuilder(command).start();
            // Standard input is closed at once, so a program that reads it gets end of input
            // instead of waiting.
            proc.getOutputStream().close();
            // Standard error is drained on its own thread while standard output is read here.
            // Reading one pipe to its end while the other fills could block the program.
            StreamSucker errors = StreamSucker.eatAndHold(new InputStreamReader(proc.getErrorStream(), encoding));
            output = readAll(new InputStreamReader(proc.getInputStream(), encoding));
            // This waits only after standard output has reached its end.
            exitValue = proc.waitFor();
            // The held error text is decoded with the platform's default charset, the same one it
            // was encoded with. It is trimmed, so output that is all whitespace gives "".
            error = readAll(new InputStreamReader(errors.regurgitateStream())).trim();
        } catch (IOException | InterruptedException e) {
            // A failure to start, a read error or an interrupt all become HCVHC0006E, naming the
            // script.
            collector.stackTrace(e, this, "run");
            throw new CollectorException("HCVHC0006E", "An error occurred running the {0} command.", new Object[] { scriptName });
        }
    }

    private static String readAll(Reader reader) throws IOException {
        StringBuffer text = new StringBuffer();
        BufferedReader in = new BufferedReader(reader);
        char[] buffer = new char[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            text.append(buffer, 0, n);
        }
        in.close();
        return text.toString();
    }
}
