/*
 * Configures the shared logger context from list.xml, logs two messages and reads back the events
 * a ListAppender kept, as level and formatted message, in logging order.
 */
package nbcb.cfca.ch.qos.logback.core.read;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import nbcb.cfca.ch.qos.logback.classic.Logger;
import nbcb.cfca.ch.qos.logback.classic.LoggerContext;
import nbcb.cfca.ch.qos.logback.classic.joran.JoranConfigurator;
import nbcb.cfca.ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * A ListAppender named in list.xml keeps the events logged to it, in order.
 */
public class ListAppenderTest {

    @Test
    public void keepsLoggedEvents() throws Exception {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(getClass().getResource("/list.xml"));

        org.slf4j.Logger log = LoggerFactory.getLogger(getClass());
        log.info("first");
        log.warn("second {}", 2);

        // The appender is looked up on the root logger under the name LIST, so list.xml must
        // attach it there with that name.
        ListAppender<ILoggingEvent> appender =
                (ListAppender<ILoggingEvent>) context.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("LIST");
        List<String> messages = new ArrayList<String>();
        for (ILoggingEvent event : appender.list) {
            // getFormattedMessage fills the placeholder, so the second event reads "WARN second
            // 2".
            messages.add(event.getLevel() + " " + event.getFormattedMessage());
        }
        // Reset comes before the assertion so the context is cleared even when the assertion
        // fails.
        context.reset();
        assertEquals(Arrays.asList("INFO first", "WARN second 2"), messages);
    }
}
