package tv.getsee.mobile.torrent.stream;

import java.io.File;

public class FileUtils {

    /**
     * Deletes a file or a folder with all it holds; true when nothing is left.
     */
    public static boolean recursiveDelete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursiveDelete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
