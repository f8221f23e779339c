package win.any.services;

import any.common.Logger;

public class ServicesDataBean {

  private static final Short TRUE = new Short((short)1);
  private static final Short FALSE = new Short((short)0);
  /**
   * The modes of a record whose mode is unknown; each such record gets its own copy, so a later
   * write changes that record alone.
   */
  private static final Short[] NULL_STARTUPMODE = {null,null,null,null}; // automatic, manual, disabled, delayed

  private String displayName;
  private String shortName;
  /**
   * Exactly one entry is set to TRUE by setStatus; index 7 catches anything unrecognized.
   */
  private Short[] status = {FALSE,FALSE,FALSE,FALSE,FALSE,FALSE,FALSE,FALSE}; // stopped, start pending, stop pending, running, continue pending, pause pending, paused and unrecognized
  private Short[] startupMode = {FALSE,FALSE,FALSE,FALSE}; // automatic, manual, disabled and delayed
  private String startName;
  private Integer fileId;
  private String filePath;
  private String invocParams;
  private String description;
  private boolean fileError = false;

  private Logger log = Logger.getInstance();

  public ServicesDataBean(String dispName, String shortName) {

    displayName = dispName;
    this.shortName = shortName;

  }

  public void setStatus(String statusName) {

		// Defaults to "unrecognized" so that any status sets exactly one flag.
		int index = 7;

		if (statusName.equalsIgnoreCase("Stopped")) {
			index = 0;
		} else if (statusName.equalsIgnoreCase("Start Pending")) {
			index = 1;
		} else if (statusName.equalsIgnoreCase("Stop Pending")) {
			index = 2;
		} else if (statusName.equalsIgnoreCase("Running")) {
			index = 3;
		} else if (statusName.equalsIgnoreCase("Continue Pending")) {
			index = 4;
		} else if (statusName.equalsIgnoreCase("Pause Pending")) {
			index = 5;
		} else if (statusName.equalsIgnoreCase("Paused")) {
			index = 6;
		} else {
			// the Status is unknown
      log.debug("Unknown status name: "+statusName+". ("+
									"service: "+this.displayName+")");
		}

		status[ index ] = TRUE;

  }

  public void setStartupMode(String mode) {

		int index = -1;

		// Boot, System and Auto are all recorded as automatic.
		if (mode.equalsIgnoreCase("Boot")) {
			index = 0;
		} else if (mode.equalsIgnoreCase("System")) {
			index = 0;
		} else if (mode.equalsIgnoreCase("Auto")) {
			index = 0;
		} else if (mode.equalsIgnoreCase("Manual")) {
			index = 1;
		} else if (mode.equalsIgnoreCase("Disabled")) {
			index = 2;
		} else if (mode.equalsIgnoreCase("Delayed")) {
			index = 3;
		}

		if ( index >= 0 ) {
			startupMode[ index ] = TRUE;
    } else {
			// An unknown mode replaces all four flags with nulls instead of leaving them all
			// FALSE.
			startupMode = NULL_STARTUPMODE.clone();
      log.debug("Unknown startup mode: "+mode+". Return null modes. ("+
       					 "service: "+this.displayName+")");
		}

  }

  public void setStartName(String sn) {

    startName = sn;

  }

  public void setFile(String fp, String ip) {

    filePath = fp;
    invocParams = ip;

  }

  public void setFileId(Integer fi) {

    fileId = fi;

  }

  public void setDescription(String desc) {

    description = desc;

  }

  /**
   * Mark this service data record as invalid due to failure at retrieving
   * the service binary file data.
   */
  public void setFileError() {

    fileError = true;

  }

  /**
   * Return true in case of service binary file data retrieval failure,
   * false otherwise.
   */
  public boolean isFileError() {

    return fileError;

  }

  /**
   * Return file id
   */
  public Integer getFileId() {

    return fileId;

  }

  /**
   * Return file path
   */
  public String getFilePath() {

    return filePath;

  }

	/**
	 * Same fields as getServiceData, but with the file id in place of the file path and the
	 * delayed-start flag added last; the order is the record layout and must not change.
	 */
	public Object[] getServiceDataV3() {

		Object[] serviceData = {
			displayName,
     	shortName,
     	status[0],
     	status[1],
     	status[2],
     	status[3],
     	status[4],
     	status[5],
     	status[6],
     	status[7],
     	startupMode[0],
     	startupMode[1],
     	startupMode[2],
     	startName,
     	fileId,
     	invocParams,
			description,
			startupMode[3]
		};

    return serviceData;

	}

	/**
	 * Return service data in "old-v2-style"
	 */
  public Object[] getServiceData() {

    Object[] serviceData = {
			displayName,
     	shortName,
     	status[0],
     	status[1],
     	status[2],
     	status[3],
     	status[4],
     	status[5],
     	status[6],
     	status[7],
     	startupMode[0],
     	startupMode[1],
     	startupMode[2],
     	startName,
     	filePath,
     	invocParams,
			description
   	};

    return serviceData;

  }

}
