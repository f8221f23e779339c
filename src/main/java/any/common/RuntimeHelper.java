package any.common;

import com.ibm.jac.CollectorV2;

import java.io.IOException;

/**
 * Starts helper programs, found by name as the system finds them, and talks to them.
 */
public class RuntimeHelper {

    public static Process exec(String exeName, CollectorV2 collector) throws IOException {
        // No shell is used, so exeName is a single program name and takes no arguments.
        return new ProcessBuilder(new String[] { exeName }).start();
    }

    /** Writes one line to the process's standard input. */
    public static void procPassStringByPipe(Process proc, String text) throws IOException {
        // The line is encoded in the platform's default charset and ended by the platform's line
        // separator.
        proc.getOutputStream().write((text + System.getProperty("line.separator")).getBytes());
        proc.getOutputStream().flush();
    }

    /** Whether this is a 64-bit Windows, also as seen from a 32-bit Java (WOW64). */
    public static boolean is64BitArchitecture() {
        // Also true for any system whose os.arch contains "64".
        return System.getProperty("os.arch").indexOf("64") != -1 || System.getenv("PROCESSOR_ARCHITEW6432") != null;
    }
}
