package nbcb.cfca.ch.qos.logback.core.rolling;

import java.io.File;

import nbcb.cfca.ch.qos.logback.core.spi.LifeCycle;

/**
 * Instances implementing this interface determine whether a roll over should
 * occur.
 *
 * @param <E>
 */
public interface TriggeringPolicy<E> extends LifeCycle {

    /**
     * Determines if the event being logged triggers a rollover.
     *
     * @param activeFile  The active log file before the event is written.
     * @param event       The event which is currently being logged.
     * @return true if rolling over before adding event is necessary
     */
    public boolean isTriggeringEvent(final File activeFile, final E event);

}
