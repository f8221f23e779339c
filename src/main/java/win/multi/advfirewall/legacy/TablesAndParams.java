/*
 * Declares the four collector tables this collector reports, their column layouts, and the five
 * parameter names it accepts. getTables pairs each entry of TABLE_NAMES with the row of
 * TABLE_DEFINITION at the same index, so the two arrays must stay in the same order and length.
 * getParameters returns the parameter names in a new Vector on each call.
 */
package win.multi.advfirewall.legacy;

import com.ibm.jac.CollectorV2.CollectorTable;

import java.util.Arrays;
import java.util.Vector;

/**
 * Table and parameter definition
 */
public class TablesAndParams {

	/**
	 * These parameter values are the same strings as the matching column names in the service
	 * restriction and rules tables.
	 */
	public static final String PARAM_FIREWALL_PROFILE = "FIREWALL_PROFILE";
	public static final String PARAM_RULE_DIRECTION = "RULE_DIRECTION";
	public static final String PARAM_RULE_PROTOCOL = "RULE_PROTOCOL";
	public static final String PARAM_RULE_LOCAL_PORT = "RULE_LOCAL_PORT";
	public static final String PARAM_RULE_REMOTE_PORT = "RULE_REMOTE_PORT";

	/**
	 * getParameters returns the names in this order.
	 */
	private static final String[] PARAMETERS = { PARAM_FIREWALL_PROFILE, PARAM_RULE_DIRECTION, PARAM_RULE_PROTOCOL,
			PARAM_RULE_LOCAL_PORT, PARAM_RULE_REMOTE_PORT };

	private static final String TABLE_SERVICES = "ADV_FW_SERVICES_V1";
	private static final String TABLE_PROFILES = "ADV_FW_PROFILES_V1";
	private static final String TABLE_SERVICE_RESTRICTIONS = "ADV_FW_SRV_RESTRICTIONS_V1";
	private static final String TABLE_RULES = "ADV_FW_RULES_V1";
	/**
	 * Position matters: entry i is the name of the table whose columns are TABLE_DEFINITION row i,
	 * so reordering one array without the other gives a table the wrong columns.
	 */
	public static final String[] TABLE_NAMES = { TABLE_SERVICES, TABLE_PROFILES, TABLE_SERVICE_RESTRICTIONS,
			TABLE_RULES };

	// column types: 12 = string, 5 = boolean flag
	private static final CollectorTable.Column[][] TABLE_DEFINITION = {
			// service table
			{ new CollectorTable.Column("SERVICE_NAME", 12, 50),
					new CollectorTable.Column("IS_STARTED", 5, 0),
					new CollectorTable.Column("STARTUP_TYPE", 12, 32)

			},
			// profiles table
			{ new CollectorTable.Column("PROFILE_NAME", 12, 32),
					new CollectorTable.Column("IS_ACTIVE", 5, 0),
					new CollectorTable.Column("IS_FW_ENABLED", 5, 0),
					new CollectorTable.Column("ARE_NOTIF_ENABLED", 5, 0),
					new CollectorTable.Column("DO_NOT_ALLOW_EXCEPTIONS", 5, 0),
					new CollectorTable.Column("BLOCK_INBOUND_CONNECTION", 5, 0),
					new CollectorTable.Column("OUTBOUND_INBOUND_CONNECTION", 5, 0),
					new CollectorTable.Column("GPOID", 12, 512),
					new CollectorTable.Column("IS_GP_PROFILE", 5, 0) },

			// service restriction table
			{ new CollectorTable.Column("RULE_NAME", 12, 512),
					new CollectorTable.Column("RULE_DESCRIPTION", 12, 1024),
					new CollectorTable.Column("RULE_DIRECTION", 12, 3),
					new CollectorTable.Column("RULE_APPLICATION", 12, 260),
					new CollectorTable.Column("RULE_SERVICE", 12, 255),
					new CollectorTable.Column("RULE_PROFILE", 12, 32),
					new CollectorTable.Column("IS_ACTIVE", 5, 0),
					new CollectorTable.Column("IS_DEFAULT", 5, 0),
					new CollectorTable.Column("RULE_PROTOCOL", 12, 32),
					new CollectorTable.Column("RULE_LOCAL_IP", 12, 512),
					new CollectorTable.Column("RULE_LOCAL_PORT", 12, 512),
					new CollectorTable.Column("RULE_REMOTE_IP", 12, 512),
					new CollectorTable.Column("RULE_REMOTE_PORT", 12, 512),
					new CollectorTable.Column("RULE_EDGE", 5, 0) },

			// rules table
			{ new CollectorTable.Column("RULE_NAME", 12, 512),
					new CollectorTable.Column("RULE_DESCRIPTION", 12, 1024),
					new CollectorTable.Column("RULE_DIRECTION", 12, 3),
					new CollectorTable.Column("RULE_APPLICATION", 12, 260),
					new CollectorTable.Column("RULE_SERVICE", 12, 255),
					new CollectorTable.Column("RULE_PROFILE", 12, 32),
					new CollectorTable.Column("IS_ACTIVE", 5, 0),
					new CollectorTable.Column("IS_DEFAULT", 5, 0),
					new CollectorTable.Column("RULE_PROTOCOL", 12, 32),
					new CollectorTable.Column("RULE_LOCAL_IP", 12, 512),
					new CollectorTable.Column("RULE_LOCAL_PORT", 12, 512),
					new CollectorTable.Column("RULE_REMOTE_IP", 12, 512),
					new CollectorTable.Column("RULE_REMOTE_PORT", 12, 512),
					new CollectorTable.Column("RULE_EDGE", 5, 0),
					new CollectorTable.Column("RULE_ACTION", 12, 32),
					new CollectorTable.Column("IS_GP_RULE", 5, 0),
					new CollectorTable.Column("IS_GP_WFAS_RULE", 5, 0),
					new CollectorTable.Column("IS_GP_WF_RULE", 5, 0),
					new CollectorTable.Column("GPOID", 12, 512),
					new CollectorTable.Column("IS_ERROR", 5, 0) },

	};

	/**
	 * Get all tables
	 * 
	 * @return one table per entry of TABLE_NAMES, with its columns
	 */
	public static CollectorTable[] getTables() {

		// The array is sized by TABLE_NAMES, not TABLE_DEFINITION, so the definition must have at
		// least as many rows or the loop throws ArrayIndexOutOfBoundsException; any extra rows
		// would be ignored.
		CollectorTable[] tables = new CollectorTable[TABLE_NAMES.length];

		for (int i = 0; i < TABLE_NAMES.length; i++) {
			// A new CollectorTable is built on every call, but the Column objects added to it are
			// the same TABLE_DEFINITION instances each time.
			tables[i] = new CollectorTable(TABLE_NAMES[i]);
			for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
				// Columns are added in array order, so a column's position in the table follows
				// its place in the definition; for example, the rules table at index 3 gets 20
				// columns, and the services table gets 3.
				tables[i].addColumn(TABLE_DEFINITION[i][j]);
			}
		}
		return tables;
	}

	/**
	 * Get a list of parameters
	 * 
	 * @return the parameter names
	 */
	public static Vector getParameters() {
		// A new Vector is built on every call, so a caller that changes it does not alter
		// PARAMETERS.
		Vector vector = new Vector();
		// Adds all five names in the order of PARAMETERS.
		vector.addAll(Arrays.asList(PARAMETERS));
		return vector;
	}

}
