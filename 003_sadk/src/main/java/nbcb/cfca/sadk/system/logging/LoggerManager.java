package nbcb.cfca.sadk.system.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SDK's four log channels. They are plain slf4j loggers, so whatever binding is on the class
 * path (the relocated logback-classic) decides where each one goes; all four sit under the
 * common parent "nbcb.cfca.sadk", so one logger element of a configuration can route them all.
 *
 * <ul>
 * <li>debugLogger: step-by-step traces, written only at DEBUG level;</li>
 * <li>exceptionLogger: failures (ERROR) and recoverable problems (WARN);</li>
 * <li>systemLogger: the audit trail of operations that finished in time (INFO);</li>
 * <li>timeoutLogger: operations that ran over their warning threshold (WARN).</li>
 * </ul>
 */
public final class LoggerManager {

    /**
     * Fixed names rather than class names, so logging configuration must use these exact strings.
     */
    public static final Logger debugLogger = LoggerFactory.getLogger("nbcb.cfca.sadk.debug");

    public static final Logger exceptionLogger = LoggerFactory.getLogger("nbcb.cfca.sadk.exception");

    public static final Logger systemLogger = LoggerFactory.getLogger("nbcb.cfca.sadk.system");

    public static final Logger timeoutLogger = LoggerFactory.getLogger("nbcb.cfca.sadk.timeout");

    /**
     * Holder of constants only; never instantiated.
     */
    private LoggerManager() {
    }
}
