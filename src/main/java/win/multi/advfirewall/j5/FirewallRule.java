/*
 * Carries the settings of one firewall rule as strings and flags, set through setters and read
 * back through getters, while toString renders every field on one line. Whether the rule comes
 * from group policy, and of which kind, is fixed by the constructor chosen. The three group-policy
 * flags have no setters.
 */
package win.multi.advfirewall.j5;

/**
 * Holds a Firewall rule.
 *
 */
public class FirewallRule {
	
	private String direction;
	
	private String action;
	
	private String application;
	
	private String name;
	
	private String description;
	
	private boolean active;
	
	private String profiles;
	
	private String protocol;
	
	private String localAddress;
	
	private String remoteAddress;
	
	private String localPort;
	
	private String remotePort;
	
	private boolean edge;
	
	private String service;
	
	private boolean isDefault;
	
	private String altName;
	
	/**
	 * These three flags are package-private and have no setters, so only the two-argument
	 * constructor or code in the same package can set them; a rule built with the no-argument
	 * constructor keeps all three false.
	 */
	boolean isGpWFRule;
	
	boolean isGpWFASRule;
	
	boolean isGpRule;
	
	private String gpoid;
	
	/**
	 * Nothing in this class sets this flag; it changes only through setError.
	 */
	private boolean error;
	
	public FirewallRule() {
		// Only description gets a non-null default here; every other String field stays null, and
		// toString prints such fields as the text "null".
		description = "";
	}
	
	/**
	 * Marks the rule as group policy with the given id, and wfRule picks exactly one of the two
	 * kinds: wfRule=true gives isGpWFRule true and isGpWFASRule false, and wfRule=false gives the
	 * reverse. On this path description is left null, unlike with the no-argument constructor.
	 */
	public FirewallRule(String inGpoid, boolean wfRule) {
		gpoid = inGpoid;
        isGpRule  = true;
        isGpWFRule = wfRule;
        isGpWFASRule = !wfRule;
	}

	public boolean isGpWFRule() {
		return isGpWFRule;
	}
	
	public boolean isGpWFASRule() {
		return isGpWFASRule;
	}
	
	public boolean isGpRule() {
		return isGpRule;
	}

	public String getGpoid() {
		return gpoid;
	}

	public void setGpoid(String gpoid) {
		this.gpoid = gpoid;
	}
	
	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getProfiles() {
		return profiles;
	}

	public void setProfiles(String profiles) {
		this.profiles = profiles;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public String getLocalPort() {
		return localPort;
	}

	public void setLocalPort(String localPort) {
		this.localPort = localPort;
	}

	public String getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(String remotePort) {
		this.remotePort = remotePort;
	}

	public boolean getEdge() {
		return edge;
	}

	public void setEdge(boolean edge) {
		this.edge = edge;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getAltName() {
		return altName;
	}

	public void setAltName(String altName) {
		this.altName = altName;
	}

	/**
	 * Emits "Key = value;" pairs in a fixed order, from name down to the GP flags and GPOID, with
	 * the last pair (Error) ending in a period instead of a semicolon. Booleans print as true or
	 * false.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Name = ").append(this.name).append(";");
		buffer.append("Desc = ").append(this.description).append(";");
		buffer.append("Active = ").append(this.active).append(";");
		buffer.append("Default = ").append(this.isDefault).append(";");
		buffer.append("Direction = ").append(this.direction).append(";");
		buffer.append("Action = ").append(this.action).append(";");
		buffer.append("Application = ").append(this.application).append(";");
		buffer.append("Service = ").append(this.service).append(";");
		buffer.append("Profile(s) = ").append(this.profiles).append(";");
		buffer.append("Protocol = ").append(this.protocol).append(";");
		buffer.append("LAddress = ").append(this.localAddress).append(";");
		buffer.append("LPort = ").append(this.localPort).append(";");
		buffer.append("RAddress = ").append(this.remoteAddress).append(";");
		buffer.append("RPort = ").append(this.remotePort).append(";");
		buffer.append("Edge = ").append(this.edge).append(";");
		buffer.append("GP Rule = ").append(this.isGpRule).append(";");
		buffer.append("GP WFAS Rule = ").append(this.isGpWFASRule).append(";");
		buffer.append("GP WF Rule = ").append(this.isGpWFRule).append(";");
		buffer.append("GPOID = ").append(this.gpoid).append(";");
		buffer.append("Error = ").append(this.error).append(".");
		
		return buffer.toString();
	}
	
}
