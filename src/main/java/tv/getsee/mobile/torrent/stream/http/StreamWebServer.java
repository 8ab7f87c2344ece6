/*
 * HTTP server on NanoHTTPD that reads the current torrent once per request and parses a single
 * bytes= Range header into an inclusive start and end. It skips the torrent's video stream to the
 * start and returns a fixed-length body. getStreamUrl builds the address clients use, and it needs
 * a torrent to be set first.
 */
package tv.getsee.mobile.torrent.stream.http;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.Utils;
import tv.getsee.mobile.torrent.stream.torrent.AbstractTorrent;

/**
 * Serves the selected file of the current stream torrent on 127.0.0.1, whole or from a Range
 * offset. The port is the setting getsee.streamPort (8080; 0 takes a free one).
 */
public class StreamWebServer extends NanoHTTPD {

    private static final Logger log = LoggerFactory.getLogger(StreamWebServer.class);

    private static final String HOST = "127.0.0.1";

    private volatile AbstractTorrent videoTorrent;

    public StreamWebServer() {
        super(HOST, Integer.getInteger("getsee.streamPort", 8080));
    }

    public void setVideoTorrent(AbstractTorrent videoTorrent) {
        this.videoTorrent = videoTorrent;
    }

    public String getStreamUrl() {
        return "http://" + HOST + ":" + getListeningPort() + "/" + Uri.encode(videoTorrent.getVideoFile().getName());
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Read once into a local, so a concurrent setVideoTorrent cannot change the torrent in the
        // middle of a request.
        AbstractTorrent torrent = videoTorrent;
        if (torrent == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No stream");
        }
        long size = torrent.getFileSize();
        long start = 0;
        long end = size - 1;
        String range = session.getHeaders().get("range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            // For a 1000-byte file, "bytes=100-" gives 100..999, "bytes=-200" gives 800..999, and
            // "bytes=0-4999" gives 0..999, since the end is capped at size-1.
            start = bounds[0].isEmpty() ? size - Long.parseLong(bounds[1]) : Long.parseLong(bounds[0]);
            end = bounds[0].isEmpty() || bounds[1].isEmpty() ? end : Math.min(end, Long.parseLong(bounds[1]));
        }
        // A suffix longer than the file makes start negative. That case, and a start past the end,
        // are answered with 416 and the total size.
        if (start < 0 || start > end) {
            Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            response.addHeader("Content-Range", "bytes */" + size);
            return response;
        }
        try {
            torrent.setInterestedBytes(start);
            InputStream in = torrent.getVideoStream();
            // skip may skip fewer bytes than asked, so it is repeated until start is reached.
            for (long skipped = 0; skipped < start; ) {
                skipped += in.skip(start - skipped);
            }
            String mime = Utils.getMimeType(torrent.getVideoFile().getName());
            // The length is inclusive, so 100..999 gives 900 bytes. A request without Range gets
            // 200, and any Range header gets 206.
            Response response = newFixedLengthResponse(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
                    mime, in, end - start + 1);
            response.addHeader("Accept-Ranges", "bytes");
            if (range != null) {
                response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
            return response;
        } catch (IOException e) {
            log.warn("stream: can't serve {}", session.getUri(), e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
