package nbcb.cfca.ch.qos.logback.core.read;

import java.util.ArrayList;
import java.util.List;

import nbcb.cfca.ch.qos.logback.core.AppenderBase;

/**
 * An appender backed by a java.util.List for easier retrieval and examination
 * of elements.
 *
 * @param <E>
 *                event type
 */
public class ListAppender<E> extends AppenderBase<E> {

    /**
     * Public and unbounded: every appended event is kept here in arrival order.
     */
    public List<E> list = new ArrayList<E>();

    @Override
    protected void append(E e) {
        list.add(e);
    }

}
