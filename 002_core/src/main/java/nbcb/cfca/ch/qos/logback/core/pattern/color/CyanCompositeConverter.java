/*
 * Supplies ANSIConstants.CYAN_FG as the foreground code the base converter asks for, ignoring the
 * event, so every event gets the same code.
 */
package nbcb.cfca.ch.qos.logback.core.pattern.color;

import static nbcb.cfca.ch.qos.logback.core.pattern.color.ANSIConstants.CYAN_FG;

/**
 * <code>%cyan(content)</code>, <code>%cyan(%logger{15} - %message)</code>
 */
public class CyanCompositeConverter<E> extends ForegroundCompositeConverterBase<E> {

	@Override
	protected String getForegroundColorCode(E event) {
		return CYAN_FG;
	}
}
