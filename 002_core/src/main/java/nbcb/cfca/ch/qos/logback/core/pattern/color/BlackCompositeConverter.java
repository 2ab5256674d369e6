/*
 * Supplies ANSIConstants.BLACK_FG as the foreground code the base converter asks for, ignoring the
 * event, so every event gets the same code.
 */
package nbcb.cfca.ch.qos.logback.core.pattern.color;

import static nbcb.cfca.ch.qos.logback.core.pattern.color.ANSIConstants.BLACK_FG;

/**
 * <code>%black(content)</code>, <code>%black(%logger{15} - %message)</code>
 */
public class BlackCompositeConverter<E> extends ForegroundCompositeConverterBase<E> {

	@Override
	protected String getForegroundColorCode(E event) {
		return BLACK_FG;
	}
}
