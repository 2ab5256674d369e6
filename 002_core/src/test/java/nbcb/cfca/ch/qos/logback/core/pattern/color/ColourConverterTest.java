/*
 * Configures the shared logger context from colour.xml with LOG_DIR pointed at a temporary folder,
 * logs one message and compares the written colour.log byte for byte with the expected
 * ANSI-coloured line.
 */
package nbcb.cfca.ch.qos.logback.core.pattern.color;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import nbcb.cfca.ch.qos.logback.classic.LoggerContext;
import nbcb.cfca.ch.qos.logback.classic.joran.JoranConfigurator;

/**
 * The colour words of a relocated PatternLayout, configured from colour.xml, wrap their text in
 * the ANSI codes of the converters.
 */
public class ColourConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void patternLayoutWrapsTextInAnsiCodes() throws Exception {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // The context comes from LoggerFactory and is shared by the whole test run, so earlier
        // configuration is cleared first.
        context.reset();
        context.putProperty("LOG_DIR", tmp.getRoot().getPath());
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(getClass().getResource("/colour.xml"));

        LoggerFactory.getLogger(getClass()).info("hello");
        // Resetting stops the appenders, which closes colour.log before it is read.
        context.reset();

        // the colour words are apart: logback's parser reads ")%" as text
        String expected = String.join(" ", colour("30", "k"), colour("31", "r"), colour("32", "g"),
                colour("33", "y"), colour("34", "b"), colour("35", "m"),
                colour("36", "c"), colour("37", "w"), colour("1;36", "hello"));
        assertEquals(expected, new String(Files.readAllBytes(new File(tmp.getRoot(), "colour.log").toPath()), "UTF-8"));
    }

    /**
     * Wraps text as ESC[codem, the text, then ESC[0;39m; colour("31", "r") gives a red r, and 0;39
     * restores the default foreground.
     */
    private static String colour(String code, String text) {
        return "\u001b[" + code + "m" + text + "\u001b[0;39m";
    }
}
