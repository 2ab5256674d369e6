/*
 * Supplies ANSIConstants.BLUE_FG as the foreground code the base converter asks for, ignoring the
 * event, so every event gets the same code.
 */
package nbcb.cfca.ch.qos.logback.core.pattern.color;

import static nbcb.cfca.ch.qos.logback.core.pattern.color.ANSIConstants.BLUE_FG;

/**
 * <code>%blue(content)</code>, <code>%blue(%logger{15} - %message)</code>
 */
public class BlueCompositeConverter<E> extends ForegroundCompositeConverterBase<E> {

	@Override
	protected String getForegroundColorCode(E event) {
		return BLUE_FG;
	}
}
