/*
 * Supplies ANSIConstants.RED_FG as the foreground code the base converter asks for, ignoring the
 * event, so every event gets one code.
 */
package nbcb.cfca.ch.qos.logback.core.pattern.color;

import static nbcb.cfca.ch.qos.logback.core.pattern.color.ANSIConstants.RED_FG;

/**
 * <code>%red(content)</code>, <code>%red(%logger{15} - %message)</code>
 */
public class RedCompositeConverter<E> extends ForegroundCompositeConverterBase<E> {

	@Override
	protected String getForegroundColorCode(E event) {
		return RED_FG;
	}
}
