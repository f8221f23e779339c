package win.multi.advfirewall.j5;

/**
 * Holds one firewall profile's settings for the profiles table. The short settings start at -1, so
 * a value that was never read stays distinct from a real setting.
 */
public class FirewallProfile {
    
    //profile id
    private int id;
    //profile name
    private String name;
    //profile active state
    private boolean active;
    //firewall enabled flag for current profile
    private boolean firewallEnabled;
    //notifications enabled flag for current profile
    private boolean notificationsEnabled;
    //'DoNotAllowExceptions' setting
    private short doNotAllowExceptions = -1;
    //'InboundConnectionState' setting
    private short inboundConnectionState = -1;
    //'OutboundConnectionState' setting
    private short outboundConnectionState = -1;
    //Group policy profile indicator
    private boolean isGPProfile;
    //Unique identifier for Profile GPO
    private String gpoid = "";
    
    /**
     * The no-argument constructor leaves the profile inactive and not group policy, and its name
     * null until set.
     */
    public FirewallProfile() {
        active = false;
    }
    
    /**
     * Creates new instance of FirewallProfile with all properties specified.
     * @param id
     * @param name
     * @param active - true, if the profile is active; false otherwise
     * @param firewallEnabled - flag that indicates if the firewall is enabled for current profile
     * @param notificationsEnabled - flag that indicates if the notifications are enabled for current profile
     */
    public FirewallProfile(int id, String name, 
            boolean active, boolean firewallEnabled, boolean notificationsEnabled) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.firewallEnabled = firewallEnabled;
        this.notificationsEnabled = notificationsEnabled;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public boolean getActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public boolean getFirewallEnabled() {
        return firewallEnabled;
    }
    
    public void setFirewallEnabled(boolean firewallEnabled) {
        this.firewallEnabled = firewallEnabled;
    }
    
    public boolean getNotificationsEnabled() {
        return notificationsEnabled;
    }
    
    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public short getDoNotAllowExceptions() {
        return doNotAllowExceptions;
    }
    
    public void setDoNotAllowExceptions(short doNotAllowExceptions) {
        this.doNotAllowExceptions = doNotAllowExceptions;
    }
    
    public short getInboundConnectionState() {
        return inboundConnectionState;
    }
    
    public void setInboundConnectionState(short inboundConnectionState) {
        this.inboundConnectionState = inboundConnectionState;
    }
    
    public short getOutboundConnectionState() {
        return outboundConnectionState;
    }
    
    public void setOutboundConnectionState(short outboundConnectionState) {
        this.outboundConnectionState = outboundConnectionState;
    }
    
    public String getGpoid() {
        return gpoid;
    }
    
    /**
     * Setting any GPO id, even an empty one, marks the profile as group policy. There is no way to
     * clear the flag.
     */
    public void setGpoid(String gpoid) {
        this.gpoid = gpoid;
        isGPProfile = true;
    }
    
    public boolean isGPProfile() {
        return isGPProfile;
    }
    
    /**
     * Lists every field separated by ";", for use in debug output.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Id = ").append(id).append(";");
        sb.append("Name = ").append(name).append(";");
        sb.append("Active = ").append(active).append(";");
        sb.append("Firewall enabled = ").append(firewallEnabled).append(";");
        sb.append("Notifications enabled = ").append(notificationsEnabled).append(";");
        sb.append("Do Not Allow Exception = ").append(doNotAllowExceptions).append(";");
        sb.append("Inbound Connection State = ").append(inboundConnectionState).append(";");
        sb.append("Outbound Connection State = ").append(outboundConnectionState).append(";");
        sb.append("GP Profile = ").append(isGPProfile).append(";");
        sb.append("GPOID = ").append(gpoid).append(";");
        return sb.toString();
    }

}
