/*
 * Supplies ANSIConstants.YELLOW_FG as the foreground code the base converter asks for, ignoring
 * the event, so every event gets the same code.
 */
package nbcb.cfca.ch.qos.logback.core.pattern.color;

import static nbcb.cfca.ch.qos.logback.core.pattern.color.ANSIConstants.YELLOW_FG;

/**
 * <code>%yellow(content)</code>, <code>%yellow(%logger{15} - %message)</code>
 */
public class YellowCompositeConverter<E> extends ForegroundCompositeConverterBase<E> {

	@Override
	protected String getForegroundColorCode(E event) {
		return YELLOW_FG;
	}
}
