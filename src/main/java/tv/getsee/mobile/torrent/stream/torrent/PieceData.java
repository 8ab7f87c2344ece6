package tv.getsee.mobile.torrent.stream.torrent;

/**
 * A byte range, start inclusive and end exclusive, inside one piece file.
 */
public class PieceData {

    private final int piece;
    private final long start;
    private final long end;

    public PieceData(int piece, long start, long end) {
        this.piece = piece;
        this.start = start;
        this.end = end;
    }

    public int getPiece() {
        return piece;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
