package win.any.services;

import java.sql.Timestamp;

/**
 * A service binary file: its path, last modification time, size and version, and the file id that
 * the services run from it share.
 */
public class FilesDataBean {

    /**
     * This counter is never reset, so ids keep rising across all instances created in one class
     * loader.
     */
    private static int nextFileId = 1;

    private final Integer fileId;
    private final String filePath;
    private final Timestamp lastModified;
    private final Long size;
    private final String version;

    public FilesDataBean(String filePath, Timestamp lastModified, Long size, String version) {
        // Ids start at 1 in creation order. The lock keeps two threads from taking the same id.
        synchronized (FilesDataBean.class) {
            fileId = new Integer(nextFileId++);
        }
        this.filePath = filePath;
        this.lastModified = lastModified;
        this.size = size;
        this.version = version;
    }

    public Integer getFileId() {
        return fileId;
    }

    public String getFilePath() {
        return filePath;
    }
}
