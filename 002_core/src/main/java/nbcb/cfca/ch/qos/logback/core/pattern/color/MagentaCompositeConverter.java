/*
 * Supplies ANSIConstants.MAGENTA_FG as the foreground code the base converter asks for, ignoring
 * the event, so every event gets the same code.
 */
package nbcb.cfca.ch.qos.logback.core.pattern.color;

import static nbcb.cfca.ch.qos.logback.core.pattern.color.ANSIConstants.MAGENTA_FG;

/**
 * <code>%magenta(content)</code>, <code>%magenta(%logger{15} - %message)</code>
 */
public class MagentaCompositeConverter<E> extends ForegroundCompositeConverterBase<E> {

	@Override
	protected String getForegroundColorCode(E event) {
		return MAGENTA_FG;
	}
}
