package tv.getsee.mobile.torrent.stream;

/**
 * Where a stream saves its pieces, and how many bytes it prepares before the stream is ready.
 */
public class TorrentOptions {

    /**
     * 10 MiB.
     */
    public static final long DEFAULT_PREPARE_SIZE = 10 * 1024 * 1024;

    public final String saveLocation;
    public final Long prepareSize;

    private TorrentOptions(Builder builder) {
        this.saveLocation = builder.saveLocation;
        this.prepareSize = builder.prepareSize;
    }

    public static class Builder {
        private String saveLocation;
        private Long prepareSize = DEFAULT_PREPARE_SIZE;

        public Builder saveLocation(String saveLocation) {
            this.saveLocation = saveLocation;
            return this;
        }

        public TorrentOptions build() {
            return new TorrentOptions(this);
        }
    }
}
