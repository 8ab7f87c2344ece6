/*
 * Gathers diagnostics into a temporary directory and packs them into a zip. Each save method
 * writes one text file into tmpDir: either the network state or an indented listing of a directory
 * tree. zipLogFiles then stores every file in tmpDir as a flat entry in a timestamped archive in
 * outDir. The save calls must run before zipping for their output to be included.
 */
package tv.getsee.mobile.utils;

import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogReporter {

    private static final Logger log = LoggerFactory.getLogger(LogReporter.class);

    public static void saveNetworkData(ConnectivityManager conMan, File tmpDir){
        // String.valueOf turns a null active network, meaning no connection, into the text "null"
        // instead of throwing.
        String data = String.valueOf(conMan.getActiveNetworkInfo());
        File networkFile = new File(tmpDir, "NetworkInfo.txt");
        writeStringToFile(data, networkFile);
    }

    public static void saveFileTree(File mediaDir, File tmpDir){
        StringBuilder builder = new StringBuilder();
        buildFileTree(builder, mediaDir, 0);

        File treeFile = new File(tmpDir, "FileTree.txt");
        writeStringToFile(builder.toString(), treeFile);
    }

    public static void saveCacheTree(File cacheDir, File tmpDir){
        StringBuilder builder = new StringBuilder();
        buildFileTree(builder, cacheDir, 0);

        File treeFile = new File(tmpDir, "CacheTree.txt");
        writeStringToFile(builder.toString(), treeFile);
    }

    /**
     * Each node starts on a new line, indented one space per depth level, with + for a directory
     * and - for a file. A dir holding a.mp4 gives "\n+dir\n -a.mp4", so the output begins with a
     * blank line.
     */
    private static void buildFileTree(StringBuilder builder, File file, int deth){
        builder.append("\n");
        for (int i = 0; i < deth; i++) {
            builder.append(" ");
        }
        if (file.isDirectory()) {
            builder.append("+" + file.getName());
            // An unreadable directory lists as null and shows no entries.
            File[] files = file.listFiles();
            for (File f : files != null ? files : new File[0]) {
                buildFileTree(builder, f, deth + 1);
            }
        } else {
            builder.append("-" + file.getName());
        }
    }

    private static void writeStringToFile(String data, File file){
        try {
            // FileWriter with append false truncates an existing file, so each save replaces
            // earlier content. Every failure logs the same message, whichever file was being
            // written.
            file.createNewFile();
            FileWriter out = new FileWriter(file, false);
            out.write(data);
            out.flush();
            out.close();
        } catch (IOException e) {
            log.error("can't save network data");
        }
    }

    public static File zipLogFiles(File tmpDir, File outDir) {
        File dstFile = null;
        try {
            Date now = new Date(System.currentTimeMillis());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy-HH-mm", Locale.US);
            // The name has minute resolution, so two calls within the same minute produce the same
            // name, and the second overwrites the first.
            dstFile = new File(outDir, "log" + dateFormat.format(now) + ".zip");
            FileOutputStream os = new FileOutputStream(dstFile);
            ZipOutputStream zos = new ZipOutputStream(os);
            // listFiles returns null when tmpDir is not a readable directory, and iterating it
            // then throws into the catch. Entries store only file names, so the archive is flat.
            for (File f : tmpDir.listFiles()) {
                log.debug("adding log file file " + f.getName() + " to result zip");
                byte[] buffer = new byte[1024];
                FileInputStream fin = new FileInputStream(f);
                zos.putNextEntry(new ZipEntry(f.getName()));
                int length;
                // read returns -1 at end of stream, and the > 0 test stops the loop there.
                while ((length = fin.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
                fin.close();
            }
            zos.close();
        } catch (Exception e) {
            log.error("exception on create zip file " + e);
            // Any failure returns null instead of the archive file.
            dstFile = null;
        }
        return dstFile;
    }

}
