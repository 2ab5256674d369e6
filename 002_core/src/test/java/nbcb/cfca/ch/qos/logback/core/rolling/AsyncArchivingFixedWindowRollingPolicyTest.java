/*
 * Drives a rolling appender through repeated rollovers by logging until the active app.log stops
 * growing, waits for each archive's background compression, then checks archive names, indexes and
 * content for zip, gz and uncompressed archives. A second configuration shows that indexes
 * continue after a restart. The error test reads the status manager for the two configuration
 * errors that must leave their appenders stopped. Each step reconfigures the one shared logger
 * context.
 */
package nbcb.cfca.ch.qos.logback.core.rolling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import nbcb.cfca.ch.qos.logback.classic.LoggerContext;
import nbcb.cfca.ch.qos.logback.classic.joran.JoranConfigurator;
import nbcb.cfca.ch.qos.logback.core.status.Status;

/**
 * A relocated RollingFileAppender with AsyncArchivingFixedWindowRollingPolicy and a size-based
 * trigger, configured from rolling.xml (maxHistory 3, 1KB) and rolling-errors.xml.
 */
public class AsyncArchivingFixedWindowRollingPolicyTest {

    /**
     * assertLines demands that every archived line equal this text, so the configured layout must
     * write just the message on each line.
     */
    private static final String LINE = "a line of the log, logged until the file rolls over";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Test
    public void keepsIndexedDatedCompressedArchivesAndResumesIndex() throws Exception {
        // Each mode gets its own folder so archives of one mode are not counted for another; for
        // none the archives end in .none and are read as plain text.
        for (String compression : Arrays.asList("zip", "gz", "none")) {
            File dir = tmp.newFolder(compression);
            configure("/rolling.xml", dir, compression);
            rollOver(dir, 5);
            // Five rollovers with maxHistory 3 leave only the three newest archives, indexes 3, 4
            // and 5.
            assertArchives(dir, compression, 3, 4, 5);

            // a restarted appender goes on from the highest index
            configure("/rolling.xml", dir, compression);
            rollOver(dir, 1);
            context.reset();
            // One more rollover after the restart adds index 6 and drops index 3.
            assertArchives(dir, compression, 4, 5, 6);
        }
    }

    @Test
    public void patternWithoutDateOrNoPatternStopsTheAppender() throws Exception {
        configure("/rolling-errors.xml", tmp.getRoot(), null);
        StringBuilder errors = new StringBuilder();
        for (Status status : context.getStatusManager().getCopyOfStatusList()) {
            if (status.getLevel() == Status.ERROR) {
                errors.append(status.getMessage()).append('\n');
                if (status.getThrowable() != null) {
                    errors.append(status.getThrowable().getMessage()).append('\n');
                }
            }
        }
        nbcb.cfca.ch.qos.logback.classic.Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        // Neither appender may have started; the flag is read before reset stops everything.
        boolean started = root.getAppender("NO_DATE").isStarted() || root.getAppender("NO_PATTERN").isStarted();
        context.reset();

        assertTrue(errors.toString(), errors.indexOf("no-date.log.zip] does not contain a valid DateToken") >= 0);
        assertTrue(errors.toString(), errors.indexOf("The \"FileNamePattern\" property must be set before using "
                + "AsyncArchivingFixedWindowRollingPolicy.") >= 0);
        assertFalse(started);
    }

    private void configure(String config, File dir, String compression) throws Exception {
        context.reset();
        // Clearing the statuses keeps errors of an earlier configuration out of the error test.
        context.getStatusManager().clear();
        context.putProperty("LOG_DIR", dir.getPath());
        if (compression != null) {
            context.putProperty("COMPRESSION", compression);
        }
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(getClass().getResource(config));
    }

    /** Logs until the active file has rolled over the given number of times, each archive compressed. */
    private void rollOver(File dir, int times) throws InterruptedException {
        File active = new File(dir, "app.log");
        for (int i = 0; i < times; i++) {
            long size;
            // Each pass logs one line; the loop ends when the active file did not grow, which
            // happens once the rollover has started a fresh file.
            do {
                size = active.length();
                log.info(LINE);
            } while (active.length() > size);
            // the raw file waits as a .tmp file until its compression has finished
            long deadline = System.currentTimeMillis() + 10000;
            while (dir.list((d, name) -> name.endsWith(".tmp")).length > 0) {
                assertTrue("compression not finished", System.currentTimeMillis() < deadline);
                Thread.sleep(5);
            }
        }
    }

    private static void assertArchives(File dir, String compression, long... indexes) throws Exception {
        String[] names = dir.list((d, name) -> name.endsWith("." + compression));
        // The index is zero-padded to 19 digits, so sorting the names as text sorts them by index.
        Arrays.sort(names);
        assertEquals(Arrays.toString(names), indexes.length, names.length);
        // Group 1 is the index and group 2 is .<date>.log; a zip named app.<index>.<date>.log.zip
        // must hold an entry app.<date>.log.
        Pattern archive = Pattern.compile("app\\.(\\d{19})(\\.\\d{4}-\\d{2}-\\d{2}\\.log)\\." + compression);
        for (int i = 0; i < names.length; i++) {
            Matcher m = archive.matcher(names[i]);
            assertTrue(names[i], m.matches());
            assertEquals(indexes[i], Long.parseLong(m.group(1)));
            File file = new File(dir, names[i]);
            if ("zip".equals(compression)) {
                try (ZipFile zip = new ZipFile(file)) {
                    ZipEntry entry = zip.entries().nextElement();
                    assertEquals("app" + m.group(2), entry.getName());
                    assertLines(zip.getInputStream(entry));
                }
            } else {
                assertLines("gz".equals(compression) ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file));
            }
        }
    }

    private static void assertLines(InputStream in) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            int count = 0;
            // count grows after each line is read and compared, so count > 1 means the archive
            // held at least two lines.
            for (String line = reader.readLine(); line != null; line = reader.readLine(), count++) {
                assertEquals(LINE, line);
            }
            assertTrue(count > 1);
        }
    }
}
