/*
 * Checked exception signalling that a save directory could not be created or deleted, optionally
 * naming the directory.
 */
package tv.getsee.mobile.torrent.stream;

public class DirectoryModifyException extends Exception {

    public DirectoryModifyException() {
        super("Could not create or delete save directory");
    }

    public DirectoryModifyException(String directory) {
        super("Could not create or delete save directory: " + directory);
    }
}
