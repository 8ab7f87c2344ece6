/*
 * Plain mutable row object for one file of a download, with boxed ids and numbers that can be null
 * and a state value. Only toString has logic: it leaves out downloadInfo and prints the two
 * lengths as "length/totalLength".
 */
package tv.getsee.mobile.download.jlibtorrent;

/**
 * One file of a download: a row of DOWNLOAD_INFO_FILE. The downloaded length is not stored.
 */
public class DownloadInfoFile {

    /**
     * Table name for this row type.
     */
    public static final String TABLE_NAME = "DOWNLOAD_INFO_FILE";

    private Long id;
    private Long downloadInfo;
    /**
     * Boxed fields such as this one stay null until their setter is called, while the primitive
     * lengths start at 0.
     */
    private Integer index;
    /**
     * The name of a jlibtorrent Priority.
     */
    private String priority;
    /**
     * Printed after length in toString, as in "500/1000".
     */
    private long totalLength;
    private long length;
    /**
     * The path inside the torrent.
     */
    private String fileName;
    private Integer episode;
    private DownloadState state;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * This field has only a setter, and toString leaves it out.
     */
    public void setDownloadInfo(Long downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Integer getEpisode() {
        return episode;
    }

    public void setEpisode(Integer episode) {
        this.episode = episode;
    }

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // String concatenation prints null fields as the text "null", so a row without an index
        // shows "index=null".
        return "DownloadInfoFile{" +
                "id=" + id +
                ", index=" + index +
                ", priority='" + priority + '\'' +
                ", length=" + length + "/" + totalLength +
                ", fileName='" + fileName + '\'' +
                ", episode=" + episode +
                ", state=" + state +
                '}';
    }
}
