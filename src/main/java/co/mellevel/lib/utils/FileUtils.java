/*
 * Reads and writes whole files, either as text in a named charset or as one Java-serialized
 * object. The text methods pass IOException to the caller. The serialization methods catch
 * failures, print them, and end with a deleted file or a null result.
 */
package co.mellevel.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtils {

    public static String readFile(String path, String charset) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return readStream(in, charset);
        }
    }

    public static String readStream(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole stream is buffered in memory before decoding. The stream is not closed here;
        // the caller owns it.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Decoding happens once at the end, so a multi-byte character split across two 8 KB reads
        // still decodes correctly.
        return out.toString(charset);
    }

    public static void writeFile(String path, String content, String charset) throws IOException {
        File file = new File(path);
        // The mkdirs result is ignored; a failure shows up when the stream below is opened.
        file.getParentFile().mkdirs();
        // FileOutputStream truncates an existing file, so the content replaces it entirely.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(charset));
        }
    }

    /**
     * Failures are printed and leave no file behind.
     */
    public static void write2Serializable(String path, Object object) {
        File file = new File(path);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partly written file, so readSerializable later finds nothing rather than a
            // broken stream.
            file.delete();
        }
    }

    /**
     * Null when the file is missing or unreadable.
     */
    public static Object readSerializable(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A corrupt stream or an unknown class ends in the catch and yields null, like a
            // missing file.
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
