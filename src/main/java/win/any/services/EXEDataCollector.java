/*
 * Collects Windows service records and the metadata of their binaries by running helper
 * executables and parsing their tab-separated stdout. getWindowsDirectory must run first, because
 * it caches the Windows, System32 and SysWOW64 directories that the path helpers use. Those
 * helpers make service command lines absolute and, on 64-bit hosts, redirect System32 paths to
 * SysWOW64. gatherServicesData turns each output row into a ServicesDataBean and splits its
 * command line into an existing binary file and its parameters. gatherFilesData then walks those
 * beans in order, runs the files helper once per distinct binary path, and links each service to
 * its FilesDataBean by file id.
 */
package win.any.services;

import any.common.CollectorException;
import any.common.Logger;
import any.common.RuntimeHelper;
import any.common.StreamSucker;

import com.ibm.jac.Collector;
import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class EXEDataCollector {

  /**
   * A leading % stands for the cached Windows directory. The trailing space makes the entry match
   * only when svchost is followed by parameters, so applySpecialCare can insert .exe before them.
   */
  private static final String[] SPECIAL_CARE = {"%system32\\svchost "};

  /**
   * Two backslash characters; gatherFilesData joins path segments with this before passing a path
   * to the files helper.
   */
  private static final String DBL_PATH_SEP = "\\\\";

	/**
	 * Returned by parseFilePath for a null or blank command line. The array is shared, so callers
	 * only read it.
	 */
	private static final String[] emptyFilePathTable = {"",""};

  /**
   * Filled by gatherServicesData with one bean per helper output row, and read by gatherFilesData,
   * which needs it complete.
   */
  private Vector servicesDataBean = new Vector();
  /**
   * Holds one FilesDataBean per distinct binary path, with paths compared without case.
   */
  private Vector filesDataBean = new Vector();
  private Logger log = null;
  private CollectorV2 collector = null;
	/**
	 * Set by getWindowsDirectory in upper case with a trailing backslash. It is null until then,
	 * and the path helpers concatenate it, so they need it set.
	 */
	private String windowsDirectory = null;
  private String windowsSystem32Directory = null;
  private String windowsSysWOW64Directory = null;
  /**
   * These are relative entries until getWindowsDirectory prefixes each one in place with the
   * System32 directory. modifyPathForWOW64 compares upper-cased paths against the prefixed form.
   */
  private String[] windowsRedirectorExcluded = {
    "CATROOT\\", "CATROOT2\\", "DRIVERS\\ETC\\", "LOGFILES\\", "SPOOL\\"
  };

  /**
   * Helper executables started through RuntimeHelper.exec; each writes tab-separated records to
   * stdout.
   */
  private static final String EXE_SERVICES = "WinServices3.exe";
  private static final String EXE_FILES = "WinServices3Files.exe";
  private static final String EXE_WINDIR = "WinServices3WinDir.exe";

  private static final String INPUT_FIELD_DELIMITER = "\t";

  /**
   * Exit codes that runEXE tells apart. The two negative ones report a failed switch of stdout or
   * stderr to binary mode, and the last two are tolerated once reported.
   */
  private static final int ERROR_SUCCESS = 0;
  private static final int ERROR_INVALID_STDOUTCONVERSION = -1;
  private static final int ERROR_INVALID_STDERRCONVERSION = -2;
  private static final int ERROR_FILE_INVALID = 1006;
  private static final int ERROR_FILE_NOT_FOUND = 2;

  /**
   * Stored as the file size when the helper's size field cannot be parsed as a long.
   */
  private static final Long longZero = new Long("0");

  public EXEDataCollector(CollectorV2 pCollector) {

    log = Logger.getInstance();
    collector = pCollector;

  }

  /**
   * Collect the Windows directory, then services data, then files data.
   */
  public void runDataCollector() throws CollectorException {

    // Must come first, because the path helpers used while gathering services prepend the cached
    // directories.
    getWindowsDirectory();

    gatherServicesData();

    // Runs last because it walks the beans just built and sets their file ids.
    gatherFilesData();

  }

  /**
   * Retrieve Windows services data: Name, Status, Startup Mode, Log On As,
   * Path To Executable and Description
   */
  private void gatherServicesData() throws CollectorException {

    log.info("======= START: gathering services data ===================================");

		ArrayList infoSet = null;
		ServicesDataBean sdb = null;
		String name = null;
		String shortName = null;
		String status = null;
		String startupMode = null;
		String startName = null;
		String pathAndParams = null;
		String filePath = null;
		String invocParams = null;
		String description = null;
		String[] filePathTable = null;

    // Replaced rather than cleared, so a vector returned by an earlier getServicesDataBean call
    // keeps its old content.
    servicesDataBean = new Vector();
		// Each element is one stdout row already split on tabs. The indexing below expects at
		// least seven fields: name, short name, status, startup mode, log-on account, command line
		// and description.
		infoSet = runEXE(EXE_SERVICES, new String[0]);

    Iterator it = infoSet.iterator();

    while( it.hasNext() ) {

			// Reset per row so that no value leaks from the previous service.
			sdb = null;
	    name = null;
  	  shortName = null;
   		status = null;
    	startupMode = null;
    	startName = null;
    	pathAndParams = null;
    	filePath = null;
    	invocParams = null;
    	description = null;
    	filePathTable = null;

			String line[] = (String[])it.next();

      //-- Name --
      name = line[0];
			log.debug("Name = " + name);
      shortName = line[1];
			log.debug("Short name = " + shortName);
			sdb = new ServicesDataBean( name, shortName );

      //-- Status --
			status = "";
      if ( line[2] != null ) {
        status = line[2].trim();
      }
			// An unrecognised status sets the bean's last status slot; a blank field counts as
			// unrecognised.
			sdb.setStatus(status);
			log.debug("Status = " + line[2] );

      //-- Startup Mode --
			startupMode = "";
      if ( line[3] != null ) {
        startupMode = line[3].trim();
      }
			// An unknown or empty mode gives the bean a fresh all-null mode set instead of flags.
			sdb.setStartupMode(startupMode);
			log.debug("Startup mode = " + line[3] );

      //-- Start Name --
			startName = "";
      if ( line[4] != null ) {
        startName = line[4].trim();
      }
			sdb.setStartName(startName);
			log.debug("Start name (logon as) = " + line[4] );

      //-- Path To Executable --
			filePath = "";
			invocParams = "";
			if ( line[5] != null ) {
				pathAndParams = line[5].trim();
				
				log.debug("Path and parameters = " + pathAndParams);

				// Returns null when no existing file is found in the command line. A blank line
				// gives an empty pair, which then fails the file check further down.
				filePathTable = parseFilePath(pathAndParams);

				if ( filePathTable != null ) {
					filePath = filePathTable[0];
					invocParams = filePathTable[1];
					log.info("Path/parameters retrieved successfully");
					log.debug("Path = " + filePath);
					log.debug("Parameters = " + invocParams);
				} else {
					log.info("Failed to retrieve the path of existing file from "+
						"the 'PathName' value - checking for WOW64 emulation.");
					// Only 64-bit hosts get a second try. Elsewhere the raw command line is kept
					// as the path and the record is flagged.
					if( !RuntimeHelper.is64BitArchitecture() ) {
						filePath = pathAndParams;
						sdb.setFileError();
						log.warn("Not a 64 bit platform. Failed to retrieve the path "+
							"of existing file from the 'PathName' value.");
					} else {
						// Retries with the System32 prefix swapped for SysWOW64. For a Windows
						// directory X:\DIR\, the path X:\DIR\SYSTEM32\svc.exe becomes
						// X:\DIR\SysWOW64\svc.exe.
						filePathTable = parseFilePath(modifyPathForWOW64(pathAndParams));
						if ( filePathTable != null ) {
							filePath = filePathTable[0];
							invocParams = filePathTable[1];
							log.info("Path/parameters retrieved successfully for WOW64");
							log.debug("Path = " + filePath);
							log.debug("Parameters = " + invocParams);
						} else {
							filePath = pathAndParams;
							sdb.setFileError();
							log.warn("Failed to retrieve the path of existing file from "+
								"the 'PathName' value.");
						}
					}
				}
			} else {
				// A null command line flags the record, and path and parameters stay empty
				// strings.
				sdb.setFileError();
			}
			
			// make service binary file absolute even if using WOW64 redirector
			if ( !sdb.isFileError() ) {
				log.debug("Normalizing service binary file path");
				File tempFile = new File(filePath);
				// A path that does not name a normal file, such as the empty one from a blank
				// command line, flags the record so gatherFilesData skips it.
				if ( tempFile.isFile() ) {
					filePath = tempFile.getAbsolutePath();
				} else {
					log.debug("Normalizing service binary file path - cannot locate file");
					sdb.setFileError();
				}
			}

			log.debug("Setting binary file record: '" + filePath +
				"', '" + invocParams + "'");
			// Set even for flagged records, whose path is then the raw command line or empty.
			sdb.setFile(filePath, invocParams);
      
      //-- Description --
			description = "";
      // The null check covers only a null entry; a seventh field must still exist.
      if ( line[6] != null ) {
        description = line[6].trim();
      }
			sdb.setDescription(description);
			log.debug("Description = " + description);

			log.info("%%%%%%%%%%%%%%%%%%%%");

     	servicesDataBean.add( sdb );

    }

    log.info("======= STOP: gathering services data ====================================");

  }

	/**
	 * This method is only called if the 'normal' path to the service binary
	 * file fails. It redirects a System32 path to the SysWOW64 directory,
	 * unless the path lies in a directory excluded from redirection.
	 */
	private String modifyPathForWOW64(String pathAndParams) {

		log.info("Modifying path '" + pathAndParams + "' for WOW64");

		String modPathAndParams = pathAndParams;
		boolean probablyQuotes = false;

		// A leading quote is set aside so the System32 prefix test sees the path itself; the final
		// block restores it.
		if ( modPathAndParams.startsWith("\"") ) {
			probablyQuotes = true;
			modPathAndParams = modPathAndParams.substring(1);
		}
		// Only the prefix tests use the upper-cased copy. The returned string keeps the original
		// case after the prefix.
		String dirCheck = modPathAndParams.toUpperCase();

    if ( dirCheck.startsWith(windowsSystem32Directory) ) {

      for ( int i = 0; i < windowsRedirectorExcluded.length; i++ ) {
        // The excluded entries already carry the System32 prefix, so a path under
        // X:\DIR\SYSTEM32\DRIVERS\ETC\ matches here and is left unredirected.
        if ( dirCheck.startsWith(windowsRedirectorExcluded[i]) ) {
          log.info("Directory excluded from redirection.");
					return modPathAndParams;
        }
      }
      // Cuts by the length of the System32 prefix, so the matching part of the original string is
      // replaced whatever its case.
      modPathAndParams = windowsSysWOW64Directory +
							modPathAndParams.substring(windowsSystem32Directory.length());

    }

		if ( probablyQuotes ) {
			modPathAndParams = "\""+modPathAndParams;
		}

		return modPathAndParams;

	}

  /**
   * Retrieve Windows files meta data: (Last Modified) Time, Size And File Verison
   */
  private void gatherFilesData() {

    log.info("======= START: gathering files data ======================================");

    String filePath = null;
    boolean fileChecked = false;
    Integer fileId = null;
    Timestamp lastModDate = null;
    Long fileSize = null;
    String fileVersion = null;

    // Rebuilt on every run, so the duplicate search below only sees files added in this run.
    filesDataBean = new Vector();

    Iterator it = servicesDataBean.iterator();
    while ( it.hasNext() ) {

      ServicesDataBean sdb = (ServicesDataBean)it.next();

      filePath = "";
      fileChecked = false;

      //-- Check whether file was already added
      if ( (!sdb.isFileError()) ) {

        filePath = sdb.getFilePath();

				log.info("File path = " + filePath);

        Iterator it2 = filesDataBean.iterator();
        while ( it2.hasNext() ) {

          FilesDataBean fdb = (FilesDataBean)it2.next();

          // Matching ignores case, so two services naming the same binary in different case share
          // one file record and one helper run.
          if ( filePath.equalsIgnoreCase(fdb.getFilePath()) ) {

            fileChecked = true;
            log.debug("This file was already added.");
            log.debug("Updating FileId in Services ...");

            fileId = fdb.getFileId();
            sdb.setFileId(fileId);

            log.debug("FileId "+fileId+" set");

          }

        }

      }

			//-- Add new file
      if ( (!fileChecked) && (filePath.length() > 0) ) {

        // the path passed to the exe has its separators doubled
        StringTokenizer st = new StringTokenizer(filePath, "\\");
        int tokenCount = st.countTokens();
        String exeFilePath = st.nextToken();
        // The tokenizer drops empty segments, so X:\DIR\svc.exe becomes X:\\DIR\\svc.exe, and any
        // run of backslashes ends up as exactly two.
        for ( int i=1; i< tokenCount;  i++ ) {
          exeFilePath += DBL_PATH_SEP + st.nextToken();
        }

        // call exe to collect filesData info
        // only the first record of the output is used,
        // 3 info in a record in the following order:
        //    Last modification date
        //    Size
        //    Version

        String line[] = null;
        try {
          // Only the first output row is used. An empty result makes get(0) throw; like a
          // CollectorException, that is caught and becomes three null fields, so the file is still
          // recorded.
          line = (String[])runEXE(EXE_FILES, new String[]{ exeFilePath }).get(0);
        } catch ( Exception e ) {
          log.fatal("Exception during gathering info about '"+exeFilePath+"'");
          log.fatal(e.getClass()+" "+e.getMessage());
          ((Collector)collector).stackTrace(e, this, "gatherFilesData");
          line = new String[]{null,null,null};
        }

        //-- Time --
        lastModDate = null;
        if ( line[0] != null ) {
          // toTimestamp returns null for malformed input rather than throwing.
          lastModDate = toTimestamp(line[0].trim());
        }

        log.debug("Last modification date = "+lastModDate);

        //-- Size --
        fileSize = null;
        if ( line[1] != null )
        {
          try {
            fileSize = new Long( line[1].trim() );
          } catch ( NumberFormatException e ) {
            log.error("Failed to convert the 'FileSize' value to Long format.");
            // An unparsable size is stored as zero, while a missing one stays null.
            fileSize = longZero;
          }
        }

        log.debug("File size = "+fileSize);

        //-- Verion --
        fileVersion = null;
        if ( line[2] != null )
        {
          String tempFileVersion = line[2].trim();
          // A blank version is stored as null, the same as a missing one.
          if ( tempFileVersion.length() == 0 )
          {
            fileVersion = null;
          }
          else
          {
            fileVersion = tempFileVersion;
          }
        }

        log.debug("Version = "+fileVersion);

        // The bean supplies the file id, which is copied into the service so getServiceDataV3 can
        // refer to the file by id.
        FilesDataBean fdb = new FilesDataBean(filePath,lastModDate,fileSize,fileVersion);
        filesDataBean.add(fdb);

        log.debug("entry created, updateing FileId in Services ...");

        fileId = fdb.getFileId();
        sdb.setFileId(fileId);

        log.debug("FileId "+fileId+" set");

      }

    }

    log.info("======= STOP: gathering files data =======================================");

  }

  /**
   * Check for the existence of a normal file.
   */
  private boolean existsNormalFile(String fileName) {
    // A directory with this name does not count.
    File testFile = new File(fileName);
    log.info("Checking existence of file '"+fileName+"'.");
    return (testFile.exists() && testFile.isFile());
  }

	private String makePathAbsolute(String fileName) {

		log.info("Getting absolute path of '"+fileName+"'");

		// Anything without a colon at index 1 is taken as relative to the Windows directory, so
		// system32\svc.exe becomes X:\DIR\system32\svc.exe. One-character names and drive-letter
		// paths are returned unchanged.
		if ( ((fileName.length()>1) && (fileName.charAt(1) != ':')) ) {
			// update the path because the path is actually relative
			// to the %SystemRoot% folder
			String result = windowsDirectory + fileName;
			log.debug("Absolute path is '"+result+"'");
			return result;
		} else {
			log.debug("Absolute path remains '"+fileName+"'");
			return fileName;
		}
	}

  /**
   * Check if the compound path represents a special case and alter it if necessary
   * for correct processing.
   * The path must be "absolutized" before calling this method to properly check
   * it against the special care paths.
   */
  private String applySpecialCare(String fileName) {
    log.info("Apply special care to path '"+fileName+"'");
    for (int i = 0; i < SPECIAL_CARE.length; i++) {
      String specialCarePath = null;
      // The % marker is replaced by the cached Windows directory; the startsWith test that follows
      // is case-sensitive.
      if ( SPECIAL_CARE[i].startsWith("%") ) {
        specialCarePath = windowsDirectory+SPECIAL_CARE[i].substring(1);
      } else {
        specialCarePath = SPECIAL_CARE[i];
      }
      if ( fileName.startsWith(specialCarePath) ) {
        log.debug("This '"+fileName+"' is a 'special care' path.");
        // Inserts .exe after the trimmed prefix, so that X:\DIR\system32\svchost -k grp becomes
        // X:\DIR\system32\svchost.exe -k grp and the existence checks can find the binary.
        fileName = specialCarePath.trim()+".exe"+fileName.substring(specialCarePath.trim().length());
      }
    }
    log.debug("After special care application got '"+fileName+"'.");
    return fileName;
  }

	/**
	 * Split a path and parameters string into file path and parameters,
	 * handling both a quoted and an unquoted file path.
	 */
  private String[] parseFilePath(String pathAndParams) {

		log.info("Parsing path '"+pathAndParams+"'");

    if ( pathAndParams == null ) {
			log.debug("null parameter passed");
			return emptyFilePathTable;
		}
		pathAndParams = pathAndParams.trim();
    if ( pathAndParams.length() == 0 ) {
			log.debug("Empty path string");
			return emptyFilePathTable;
		}

		String[] result = null;

    // A quoted path is unwrapped for absolutizing and special care, then rewrapped because
    // parseFilePathWithQuotes strips the leading quote again.
    if ( pathAndParams.charAt(0) == '"' ) {

      pathAndParams = pathAndParams.substring(1);

      int quoteIndex = pathAndParams.indexOf('"');
      // Without a closing quote the line cannot be split. The null return makes the caller try
      // WOW64 or flag the record.
      if ( quoteIndex < 0 ) {
        log.debug("Lack of closing '\"' character");
        return null;
      }

      pathAndParams = makePathAbsolute(pathAndParams);
      pathAndParams = applySpecialCare(pathAndParams);

			result = parseFilePathWithQuotes("\""+pathAndParams);

    } else {

			pathAndParams = makePathAbsolute(pathAndParams);
			pathAndParams = applySpecialCare(pathAndParams);
			result = parseFilePathWithoutQuotes(pathAndParams);
    }

		return result;
  }

  /**
   * Parsing path and parameters in which the file path is not quoted.
   *
   * The file path is grown token by token (space separated) from the left
   * until it, or it with ".exe" appended, resolves to an existing normal
   * file. The remaining tokens form the parameters part.
   * Returns null if no existing normal file was found.
   */
  private String[] parseFilePathWithoutQuotes(String fullPath) {

		log.info("Parsing path '"+fullPath+"' - without quotes");

    String filePathAndSpaces; // file path and token and space characters
    String fileParams = "";

    // Runs of spaces collapse, so the rebuilt candidate joins tokens with single spaces, and a
    // file name containing two spaces in a row cannot match.
    StringTokenizer st = new StringTokenizer(fullPath, " ");
    filePathAndSpaces = "";

    while ( st.hasMoreTokens() ) {


			//-- Check FilePath --
			filePathAndSpaces = (filePathAndSpaces + " " + st.nextToken()).trim();
      log.debug("Checking file path '"+filePathAndSpaces+"'");
      if ( existsNormalFile(filePathAndSpaces) ) {
        log.debug("Found normal file '"+filePathAndSpaces+"'");
        break;
      } else if ( existsNormalFile(filePathAndSpaces + ".exe") ) {
        filePathAndSpaces = filePathAndSpaces + ".exe";
        log.debug("Found normal file '"+filePathAndSpaces+"'");
        break;
      }

    }

    // Whatever remains after the match becomes the parameters; if nothing matched, the loop above
    // has already consumed every token.
    while ( st.hasMoreTokens() ) {
      fileParams = fileParams + " " + st.nextToken();
    }
    fileParams = fileParams.trim();
    log.debug("File params obtained '"+fileParams+"'");

    // Rechecked because the loop also ends when tokens run out without a match. In that case the
    // whole string is not a normal file, and null is returned.
    if ( !existsNormalFile(filePathAndSpaces) ) {
			log.debug("Normal file '"+filePathAndSpaces+"' not found");
      return null;
    }

    return new String[]{filePathAndSpaces, fileParams};

	}

	/**
	 * Parsing path of and parameters that are quoted
	 */
  private String[] parseFilePathWithQuotes(String fullPath) {

		log.info("Parsing path '"+fullPath+"' - with quotes");

		// fullPath is without leading double-quote
		fullPath = fullPath.substring(1);
  	// The caller has already confirmed a closing quote, and the path rewrites before this only
  	// prepend or insert text, so the index is not negative.
  	int quoteIndex = fullPath.indexOf('"');

    // Text up to the closing quote is the path and everything after it the parameters, both
    // trimmed.
    String filePath = fullPath.substring(0, quoteIndex).trim();
    String fileParams = fullPath.substring(quoteIndex+1).trim();

    log.debug("File path = '"+filePath+".");
    log.debug("File params = '"+fileParams+".");

    // As in the unquoted case, the name is also tried with .exe appended.
    if ( !existsNormalFile(filePath) ) {
      log.debug("Normal file = '"+filePath+" does not exist.");
      if ( !existsNormalFile(filePath + ".exe") ) {
        log.debug("Normal file = '"+filePath+".exe does not exist.");
        return null;
      }
      filePath = filePath + ".exe";
    }

    return new String[]{filePath,fileParams};


  }

  /**
   * Convert time represented in "yyyyMMddHHmmss.SSSSSS" fourmat
   * to "yyyy-MM-dd HH:mm:ss[.f...]" format and next convert it to Timestamp
   */
  private Timestamp toTimestamp(String dateTime) {

    Timestamp timestamp = null;
    String formatedDate = null;

    try {

        // Fixed positions rebuild a yyyyMMddHHmmss.SSSSSS input as yyyy-MM-dd HH:mm:ss.SSSSSS,
        // with the slice from 12 to 21 carrying seconds and fraction. An input shorter than 21
        // characters throws IndexOutOfBounds and yields null.
        String yyyy = dateTime.substring( 0,  4);
        String MM =   dateTime.substring( 4,  6);
        String dd =   dateTime.substring( 6,  8);
        String HH =   dateTime.substring( 8, 10);
        String mm =   dateTime.substring(10, 12);
        String ss =   dateTime.substring(12, 21);

        formatedDate = yyyy+"-"+MM+"-"+dd+" "+HH+":"+mm+":"+ss;
        timestamp = Timestamp.valueOf( formatedDate );

    } catch (IndexOutOfBoundsException e) {
        log.error("The 'dateTime' parameter has wrong value ("+ dateTime +").");
    } catch (IllegalArgumentException e) {
        log.error("Attempt to convert the 'formatedDate' value ("+ formatedDate +") "+
                  "failed.");
    }

    return timestamp;
  }
		
	private String getWindowsDirectory() throws CollectorException {

		log.debug("Getting windows directory");

		// Cached after the first call, which also keeps the exclusion entries from being prefixed
		// twice.
		if ( windowsDirectory != null ) {
			return windowsDirectory;
		}

		ArrayList infoSet = null;
		String line[] = null;
		String dirName = "";

		infoSet = runEXE(EXE_WINDIR, new String[0]);

    Iterator it = infoSet.iterator();

    while( it.hasNext() ) {

			line = (String[])it.next();

      // If several rows arrive, the last one wins. With no rows the directory stays empty and the
      // System32 prefix becomes just SYSTEM32\.
      dirName = line[0].trim()+"\\";
		}

		// Stored upper-cased for the prefix tests, while the returned value keeps the helper's
		// case.
		windowsDirectory = dirName.toUpperCase();
		windowsSystem32Directory = windowsDirectory + "SYSTEM32\\";
		windowsSysWOW64Directory = windowsDirectory + "SysWOW64\\";

		for ( int i = 0; i < windowsRedirectorExcluded.length; i++ ) {
			windowsRedirectorExcluded[i] = windowsSystem32Directory +
																			windowsRedirectorExcluded[i];
		}

		log.debug("Windows directory obtained: '"+windowsDirectory+"'");

		return dirName;
	}

  /**
   * Return Windows services data retrieved by this DataCollector instance
   */
  public Vector getServicesDataBean() {

    return servicesDataBean;

  }

  /**
   * Return array of information collected as the result of running the files
   * collection executable.
   */
  public Vector getFilesDataBean() {

    return filesDataBean;

  }

   /**
   * Run specific EXE.
   * Pass to EXE input data from the given String array.
   * Return output information as an an ArrayList of String[] elements, where
   * each String[] object from the ArrayList represents a line from result,
   * next each object in String[] represents a field.
   */
  private ArrayList runEXE(String exeName, String[] inputStrings)
    throws CollectorException {

    ArrayList results = new ArrayList();
    Process proc = null;
    BufferedReader br = null;

    try {

      //-- Start process and pass standard input parameters ----------------

      log.debug("Running "+exeName);
			proc = RuntimeHelper.exec(exeName, collector);

			for ( int i = 0; i < inputStrings.length; i++ ) {
				log.debug("\tPassing parameter: "+inputStrings[i]);
				RuntimeHelper.procPassStringByPipe(proc, inputStrings[i]);
			}

			// Closing stdin after the last parameter gives the helper end of input.
			proc.getOutputStream().close();

   	} catch (IOException e) {
      ((Collector)collector).stackTrace(e, this, "runEXE()");
      throw new CollectorException("HCVHC0012E", "An error occurred attempting "+
        "to run the following executable file: "+
        "{0}.", new Object[]{exeName});
    }

    try {

      //-- Read Standard Output ---------------------------------------------

      br = new BufferedReader(new InputStreamReader(proc.getInputStream(), "Unicode"));
      StringBuffer sb = new StringBuffer();
    	String line = null;

      // skip the first character of the output
      br.read();

			// read Standard Error, but hold onto data
			StreamSucker ss = StreamSucker.eatAndHold(
				new InputStreamReader( proc.getErrorStream(), "Unicode" )
			);
      while ( (line = br.readLine() )!= null ) {

      	log.debug("\tGot output line: "+line);

      	// Delimiters come back as tokens so that empty fields show up. Because previousToken
      	// starts as a tab, a<TAB><TAB>b gives a, empty, b; <TAB>b gives empty, b; and a trailing
      	// tab in a<TAB> adds a final empty field.
      	StringTokenizer tokenizer = new StringTokenizer(line,INPUT_FIELD_DELIMITER,true);
				List lineFields = new LinkedList();
				String currentToken = INPUT_FIELD_DELIMITER;
				String previousToken = currentToken;

				while ( tokenizer.hasMoreTokens() ) {

					currentToken = tokenizer.nextToken();
					// special handling to accommodate empty strings
					if ( INPUT_FIELD_DELIMITER.equals(currentToken) ) {
						if ( INPUT_FIELD_DELIMITER.equals(previousToken) ) {
							lineFields.add( "" );
						}
					} else {
			    	// Fields are trimmed, so a field of only spaces becomes empty.
			    	lineFields.add( currentToken.trim() );
					}
					previousToken = currentToken;
				}
				// special handling to accommodate empty strings
				if ( INPUT_FIELD_DELIMITER.equals(previousToken) ) {
      		lineFields.add( "" );
				}

        results.add( (String[])lineFields.toArray(new String[0]) );

      }

      //-- Get status code ---------------------------------------------------

			int errorCode = proc.waitFor();
	    BufferedReader errBr = new BufferedReader(new InputStreamReader(ss.regurgitateStream()));
			// The first character of stderr is discarded, as with stdout.
			errBr.read();
      log.debug("Execution result: "+errorCode);

			switch ( errorCode ) {

				case ERROR_INVALID_STDOUTCONVERSION:

					throw new CollectorException(
						"HCVHC0016E", "An error occurred while setting the STDOUT to binary mode in the "+
						"following executable file: {0}.", new Object[] {exeName});

				case ERROR_INVALID_STDERRCONVERSION:

					throw new CollectorException(
						"HCVHC0016E", "An error occurred while setting the STDERR to binary mode in the "+
						"following executable file: {0}.", new Object[] {exeName});

				case ERROR_SUCCESS:

					break;

				// For any other code, the first stderr line names the failing operation, and the
				// remaining lines are joined with spaces and reported through errorMessage.
				default:

					if ( (errBr.ready()) ) {
      			String operation = errBr.readLine();
						while ( (line = errBr.readLine()) != null ) {
							sb.append(line).append(" ");
						}
						((Collector)collector).errorMessage(sb.toString().trim());
    				// ERROR_FILE_INVALID and ERROR_FILE_NOT_FOUND are tolerated once reported, so
    				// the rows read so far are returned; any other code fails the call.
    				if ((errorCode == ERROR_FILE_INVALID) || (errorCode == ERROR_FILE_NOT_FOUND)) {
    					break;
    				}
						throw new CollectorException(
							"HCVHC0017E", "An error occurred while running the {0} API in the {1} "+
							"in the executable file. The following system error code was "+
              "returned: {2}.", new Object[] {
								operation,
								exeName,
								Integer.valueOf(errorCode).toString()
							}
						);
					} else {
						throw new CollectorException(
							"HCVHC0012E", "An error occurred attempting to run the following executable file: "+
							"{0}.", new Object[] {exeName});
					}

			}

			// Reached on success or a tolerated code; whatever stderr lines remain are logged at
			// debug level.
			while ( (errBr.ready()) ) {
      	String errorLine = errBr.readLine();
    		log.debug(exeName+" STDERR: "+errorLine);
    	}

   	} catch (IOException e) {

      ((Collector)collector).stackTrace(e, this, "runEXE()");
      throw new CollectorException("HCVHC0013E", "An error occurred when attempting to read "+
        "the output from the following executable file: "+
        "{0}.", new Object[]{exeName});
      } catch ( InterruptedException ie ) {
			((Collector)collector).stackTrace(ie, this, "runEXE()");
      throw new CollectorException(
				"HCVHC0012E", "An error occurred attempting to run the following executable file: "+
				"{0}.", new Object[] {exeName});
		} finally {
			// Only the stdout reader is closed here, and a failure to close it is ignored.
			if ( br != null ) {
				try {
					br.close();
				} catch ( IOException ioe ) {

				}
			}
    }

    return results;

  }

}
