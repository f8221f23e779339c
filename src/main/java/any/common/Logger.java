/*
 * Passes each log line to one private log method with a level from 0 (DEBUG) to 4 (FATAL); log
 * prints only levels at or above THRESHOLD, each prefixed by its level name. The stream is chosen
 * from appendToStdout at every call, so a change takes effect on the next line.
 */
package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.PrintStream;

/**
 * Writes the collectors' log lines of level WARN and above to standard error, or to standard output
 * for a logger set to append there.
 */
public class Logger {

    private static final String[] LEVELS = { "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };
    /**
     * The index of WARN, so debug and info lines print nothing.
     */
    private static final int THRESHOLD = 2;
    private static final Logger INSTANCE = new Logger(null);

    private final CollectorV2 collector;
    private boolean appendToStdout;

    public Logger(CollectorV2 collector) {
        this.collector = collector;
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void setAppendToStdout(boolean appendToStdout) {
        this.appendToStdout = appendToStdout;
    }

    /**
     * Logged at INFO and so dropped by log, though the collector is still asked for its class and
     * release number to build the text.
     */
    public void logCollectorEntryInformation() {
        info("Entering collector " + collector.getClass().getName() + ", release " + collector.getReleaseNumber());
    }

    /**
     * One INFO line per message, which THRESHOLD drops as well.
     */
    public void logResultMessages(Message[] messages) {
        for (int i = 0; i < messages.length; i++) {
            info("Returning " + messages[i].getName() + " with " + messages[i].getDataVector().size() + " rows");
        }
    }

    public void debug(String text) {
        log(0, text);
    }

    public void info(String text) {
        log(1, text);
    }

    public void warn(String text) {
        log(2, text);
    }

    public void error(String text) {
        log(3, text);
    }

    public void fatal(String text) {
        log(4, text);
    }

    private void log(int level, String text) {
        if (level >= THRESHOLD) {
            PrintStream out = appendToStdout ? System.out : System.err;
            out.println(LEVELS[level] + " " + text);
        }
    }
}
