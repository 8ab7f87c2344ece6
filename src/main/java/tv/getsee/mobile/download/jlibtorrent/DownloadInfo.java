/*
 * Holds one torrent download, keyed by its infohash and total byte size, together with settable
 * record fields, the list of its files, peer and seed counters and a volatile state. It extends
 * DownloadProgress, whose shared byte and speed counters and percent() rely on getTotalSize()
 * below. Counters and the file list are handed out by reference, so callers change them in place
 * rather than through setters.
 */
package tv.getsee.mobile.download.jlibtorrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadInfo extends DownloadProgress {

    /**
     * Constant key strings, one per stored field, plus the TABLE_NAME value below; they are plain
     * strings and nothing in this class reads them.
     */
    public static final String ID = "ID";
    public static final String SHARE_ID = "SHARE_ID";
    public static final String INFOHASH = "INFOHASH";
    public static final String SIZE = "SIZE";
    public static final String STATE = "STATE";
    public static final String LOCATION = "LOCATION";
    public static final String QUEUE = "QUEUE";
    public static final String CREATE_TIME = "CREATE_TIME";
    public static final String DOWNLOAD_TIME = "DOWNLOAD_TIME";
    public static final String ATTRS = "ATTRS";
    public static final String CONTENT_TYPE = "CONTENT_TYPE";

    public static final String TABLE_NAME = "DOWNLOAD_INFO";

    private final String infohash;
    private final long totalSize;

    private Long shareId;

    private Long id;

    private String location;
    private Integer queue;
    private Long createTime;
    private Long downloadTime;
    private String attrs;
    private Integer contentType;

    /**
     * Created at zero in the constructor and returned as the same objects, so callers update
     * counts with atomic calls such as set or incrementAndGet.
     */
    private final AtomicInteger numPeers;
    private final AtomicInteger numSeeds;

    /**
     * getFiles returns this list itself, not a copy, and ArrayList is not synchronized, so
     * concurrent addFile and iteration need outside coordination.
     */
    private List<DownloadInfoFile> files = new ArrayList<DownloadInfoFile>();

    /**
     * Volatile so a state written on one thread is seen by readers on others; it stays null until
     * setDownloadState is first called.
     */
    private volatile DownloadState downloadState;

    /**
     * Only infohash and totalSize are fixed; createTime is stamped with the current epoch
     * milliseconds, and id, shareId, location and the other wrapper fields stay null until set.
     */
    public DownloadInfo(String infohash, long totalSize) {
        this.infohash = infohash;
        this.totalSize = totalSize;
        setCreateTime(System.currentTimeMillis());
        numPeers = new AtomicInteger(0);
        numSeeds = new AtomicInteger(0);
    }

    public String getInfohash() {
        return infohash;
    }

    /**
     * Supplies the denominator for DownloadProgress.percent(), so a zero size here makes that
     * ratio non-finite.
     */
    @Override
    public long getTotalSize() {
        return totalSize;
    }

    public void setShareId(Long shareId) {
        this.shareId = shareId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setQueue(Integer queue) {
        this.queue = queue;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public void setDownloadTime(Long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public Long getShareId() {
        return shareId;
    }

    public Long getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public Integer getQueue() {
        return queue;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public Long getDownloadTime() {
        return downloadTime;
    }

    public void addFile(DownloadInfoFile downloadInfoFile) {
        files.add(downloadInfoFile);
    }

    public List<DownloadInfoFile> getFiles() {
        return files;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public String getAttrs() {
        return attrs;
    }

    public void setAttrs(String attrs) {
        this.attrs = attrs;
    }

    public Integer getContentType() {
        return contentType;
    }

    public void setContentType(Integer contentType) {
        this.contentType = contentType;
    }

    public AtomicInteger getNumPeers() {
        return numPeers;
    }

    public AtomicInteger getNumSeeds() {
        return numSeeds;
    }

    /**
     * Linear scan that returns the first file whose index equals fileIndex, or null when none
     * match; the comparison unboxes each file's index.
     */
    public DownloadInfoFile getFileByIndex(int fileIndex) {
        for (DownloadInfoFile downloadInfoFile : files) {
            if (downloadInfoFile.getIndex() == fileIndex) {
                return downloadInfoFile;
            }
        }
        return null;
    }

    /**
     * Same scan but compares with equals on each file's index, so a null argument matches no file
     * and the result is null.
     */
    public DownloadInfoFile findFileByIndex(Integer index) {
        for (DownloadInfoFile downloadInfoFile : getFiles()) {
            if (downloadInfoFile.getIndex().equals(index)) {
                return downloadInfoFile;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Appends super.toString() so the byte and speed counters from DownloadProgress are
        // printed after this object's fields.
        return "DownloadInfo{" +
                "id=" + id +
                ", shareId=" + shareId +
                ", infohash='" + infohash + '\'' +
                ", totalSize=" + totalSize +
                ", downloadState=" + downloadState +
                ", files=" + files +
                ", location='" + location + '\'' +
                ", queue=" + queue +
                ", createTime=" + createTime +
                ", downloadTime=" + downloadTime +
                ", attrs='" + attrs + '\'' +
                ", contentType=" + contentType +
                "} " + super.toString();
    }
}
