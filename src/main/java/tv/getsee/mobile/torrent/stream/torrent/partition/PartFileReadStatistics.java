/*
 * Holds the details of one read from piece files. The constructor sets the byte location, the
 * length and the start and end pieces. The checksum, the bytes read and the offset are filled in
 * afterwards through setters. The creation time is captured once and formatted on request by a
 * formatter that all instances share. toString prints the raw Date rather than the getDate format,
 * and it leaves out read and offset.
 */
package tv.getsee.mobile.torrent.stream.torrent.partition;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PartFileReadStatistics {
    private final static SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");

    private final Date date = new Date();
    private long location;
    private int length;
    private int startPiece;
    private int endPiece;
    private byte checksum;
    private int read;
    private int offset;

    public PartFileReadStatistics(long location, int length, int startPiece, int endPiece) {
        this.location = location;
        this.length = length;
        this.startPiece = startPiece;
        this.endPiece = endPiece;
    }

    public String getDate() {
        return formatter.format(date);
    }

    public long getLocation() {
        return location;
    }

    public int getLength() {
        return length;
    }

    public int getStartPiece() {
        return startPiece;
    }

    public int getEndPiece() {
        return endPiece;
    }

    public byte getChecksum() {
        return checksum;
    }

    public void setChecksum(byte checksum) {
        this.checksum = checksum;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "PartFileReadStatistics{" +
                "date=" + date +
                ", location=" + location +
                ", length=" + length +
                ", startPiece=" + startPiece +
                ", endPiece=" + endPiece +
                ", checksum=" + checksum +
                '}';
    }
}
