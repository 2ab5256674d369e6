/*
 * Supplies ANSIConstants.GREEN_FG as the foreground code the base converter asks for, ignoring the
 * event, so every event gets the same code.
 */
package nbcb.cfca.ch.qos.logback.core.pattern.color;

import static nbcb.cfca.ch.qos.logback.core.pattern.color.ANSIConstants.GREEN_FG;

/**
 * <code>%green(content)</code>, <code>%green(%logger{15} - %message)</code>
 */
public class GreenCompositeConverter<E> extends ForegroundCompositeConverterBase<E> {

	@Override
	protected String getForegroundColorCode(E event) {
		return GREEN_FG;
	}
}
