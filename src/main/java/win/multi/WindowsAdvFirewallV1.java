/*
 * Declares a legacy collector that reports Windows advanced firewall data: services, policies and
 * profiles. Table layouts and parameters come from TablesAndParams. The collection itself is done
 * by a separate executor class, which this class names only as a string.
 */
package win.multi;

import any.legacy.LegacyCollectorV2;

import com.ibm.jac.CollectorV2;

import java.util.Vector;

import win.multi.advfirewall.legacy.TablesAndParams;

public class WindowsAdvFirewallV1 extends LegacyCollectorV2 {

    private static final String DESCRIPTION = "Provides information about the Windows Vista Firewall: the associated "
              + "services, firewall policies, profiles.";
    private static final String[] COMPATIBLE_OS = new String [] {"Windows Vista"};    
    private static final String[] COMPATIBLE_JAVA = new String[] {"1.5"};
    private static final int RELEASE = 2;    
    
    @Override
    public CollectorV2.CollectorTable[] getTables() {
        return TablesAndParams.getTables();
    }

    @Override
    public Vector getParameters() {
        return TablesAndParams.getParameters();
    }

    @Override
    public int getReleaseNumber() {
        return RELEASE;
    }

    @Override
    public String[] getCompatibleOS() {
        return COMPATIBLE_OS;
    }
    
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected String getCollectorExecutorClassName() {
        // The executor is referenced by its fully qualified name as a string, so moving or
        // renaming AdvFirewallExecutor would not cause a compile error here.
        return "win.multi.advfirewall.j5.AdvFirewallExecutor";
    }

    @Override
    public String[] getCompatibleJavaVersion() {
        return COMPATIBLE_JAVA;
    }
}
