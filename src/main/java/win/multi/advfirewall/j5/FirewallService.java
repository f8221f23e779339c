package win.multi.advfirewall.j5;

/**
 * Holds a Firewall services.
 * 
 */
public class FirewallService {
	
	private String name;
	
	private boolean started;
	
	private String startupType;
	
	/**
	 * Leaves every field unset: name and startupType are null and started is false until the
	 * setters are called.
	 */
	public FirewallService() {}
	
	/**
	 * Creates a service with the given values.
	 * 
	 * @param name service name
	 * @param started service state
	 * @param startupType service startup type
	 */
	public FirewallService(String name, boolean started, String startupType) {
		this.name = name;
		this.started = started;
		this.startupType = startupType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public String getStartupType() {
		return startupType;
	}

	public void setStartupType(String startupType) {
		this.startupType = startupType;
	}

	/**
	 * Prints the three fields as "Key = value" pairs separated by ";", with no trailing separator;
	 * a null name or startup type prints as "null".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Service name = ").append(this.name).append(";");
		buffer.append("Started = ").append(this.started).append(";");
		buffer.append("Startup type = ").append(this.startupType);
		
		return buffer.toString();
	}
	
}
