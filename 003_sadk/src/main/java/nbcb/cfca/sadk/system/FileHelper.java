package nbcb.cfca.sadk.system;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * Whole-file reads and writes and the small stream chores shared by the SDK.
 */
public final class FileHelper {

    private static final int BUFFER_SIZE = 8192;

    private FileHelper() {
    }

    /**
     * Returns the file at the path, failing when the path is null, missing or a directory.
     */
    public static File checkFileExist(String filePath) throws PKIException {
        if (filePath == null) {
            throw new PKIException("checkFileExist failure: missing filePath");
        }
        File file = new File(filePath);
        // A directory passes exists(), so it is rejected separately.
        if (!file.exists() || file.isDirectory()) {
            throw new PKIException("checkFileExist failure: no such file: " + filePath);
        }
        return file;
    }

    /**
     * Reads the whole file. A missing path, a directory or a read error fails with PKIException.
     */
    public static byte[] read(String filePath) throws PKIException {
        File file = checkFileExist(filePath);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The inner read leaves the stream open; the finally block closes it, including after
            // return.
            return read(in);
        } catch (IOException e) {
            throw new PKIException("read failure: " + filePath, e);
        } finally {
            // in is still null when the FileInputStream constructor threw, and closedStream skips
            // null.
            closedStream(in, "read closeFile failure: " + filePath);
        }
    }

    /**
     * Reads the stream to its end. The stream is left open for the caller to close.
     */
    public static byte[] read(InputStream in) throws PKIException {
        if (in == null) {
            throw new PKIException("read failure: missing inputStream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int readLength;
            // read returns -1 only at end of stream. Shorter reads are normal and are copied as
            // they come.
            while ((readLength = in.read(buffer)) != -1) {
                out.write(buffer, 0, readLength);
            }
        } catch (IOException e) {
            throw new PKIException("read failure: inputStream read error", e);
        }
        return out.toByteArray();
    }

    /**
     * Writes the data as the whole content of the file, replacing what was there.
     */
    public static void write(String filePath, byte[] data) throws IOException {
        if (filePath == null) {
            throw new IOException("write failure: missing filePath");
        }
        if (data == null) {
            throw new IOException("write failure: missing data");
        }
        // FileOutputStream creates a missing file and truncates an existing one. A bad path fails
        // here, before anything is written.
        FileOutputStream out = new FileOutputStream(filePath);
        try {
            out.write(data);
            out.flush();
        } finally {
            // Closed even when write or flush throws. An exception from close then replaces the
            // earlier one.
            out.close();
        }
    }

    /**
     * Writes all of the data to the stream, which stays open.
     */
    public static void writeBytesToFile(byte[] data, OutputStream out) throws IOException {
        if (data == null) {
            throw new IOException("writeBytesToFile failure: missing data");
        }
        writeBytesToFile(data, 0, data.length, out);
    }

    /**
     * Writes length bytes of the data from offset to the stream. A null stream means there is
     * no output to copy to, and nothing is written.
     */
    public static void writeBytesToFile(byte[] data, int offset, int length, OutputStream out) throws IOException {
        if (out == null) {
            return;
        }
        // OutputStream.write throws IndexOutOfBoundsException when offset and length fall outside
        // data.
        out.write(data, offset, length);
        out.flush();
    }

    /**
     * Closes the stream if there is one. A failure to close is logged with the given message and
     * not thrown, so this can run in a finally block.
     */
    public static void closedStream(Closeable stream, String message) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error(message, e);
        }
    }
}
