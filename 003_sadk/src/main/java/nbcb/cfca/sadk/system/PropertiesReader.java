/*
 * Reads a properties file into a new Properties object, and turns a null file or any IOException
 * from opening or loading into a PKIException that names the path.
 */
package nbcb.cfca.sadk.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import nbcb.cfca.sadk.algorithm.common.PKIException;

/**
 * Loads configuration files in java.util.Properties format.
 */
public final class PropertiesReader {

    private PropertiesReader() {
    }

    /**
     * Loads the file as properties (ISO 8859-1 with \\u escapes, as Properties.load reads it).
     */
    public static Properties loadPropertiesFile(File file) throws PKIException {
        if (file == null) {
            throw new PKIException("loadPropertiesFile failure: missing file");
        }
        Properties properties = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
        } catch (IOException e) {
            throw new PKIException("loadPropertiesFile failure: " + file.getPath(), e);
        } finally {
            // Runs on success and on failure alike, handing the stream to FileHelper.closedStream
            // together with a message naming the file; the stream is still null here when opening
            // the file failed.
            FileHelper.closedStream(in, "loadPropertiesFile closeFile failure: " + file.getPath());
        }
        return properties;
    }
}
