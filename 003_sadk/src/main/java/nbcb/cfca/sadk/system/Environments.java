package nbcb.cfca.sadk.system;

import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * One-time setup of the SDK's runtime environment. The entry classes (KeyUtil, CertUtil,
 * Signature, P12FileKit, SADKDebugger) call {@link #environments()} from their static
 * initialisers, so it runs before the first key, certificate or signature is handled.
 */
public final class Environments {

    /**
     * volatile, so the unlocked first check sees the value written inside the lock.
     */
    private static volatile boolean initialized = false;

    private Environments() {
    }

    /**
     * Records the runtime the SDK runs on (Java, operating system, default encoding) in the
     * system log. Only the first call does the work; later calls return at once. If the first
     * call fails, the next one tries again.
     */
    public static void environments() {
        // Fast path: no lock is taken once setup is done.
        if (initialized) {
            return;
        }
        synchronized (Environments.class) {
            // Checked again under the lock, so that a thread that waited does not log a second
            // time.
            if (initialized) {
                return;
            }
            if (LoggerManager.systemLogger.isInfoEnabled()) {
                LoggerManager.systemLogger.info(
                        "SADK environments: java.version={}, java.vendor={}, java.home={}, os.name={}, os.arch={}, os.version={}, file.encoding={}",
                        new Object[] { System.getProperty("java.version"), System.getProperty("java.vendor"),
                                System.getProperty("java.home"), System.getProperty("os.name"),
                                System.getProperty("os.arch"), System.getProperty("os.version"),
                                System.getProperty("file.encoding") });
            }
            // Set last, so an exception thrown by the logging above leaves this false.
            initialized = true;
        }
    }
}
