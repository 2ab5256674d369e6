/*
 * Supplies ANSIConstants.WHITE_FG as the foreground code the base converter asks for, ignoring the
 * event, so every event gets the same code.
 */
package nbcb.cfca.ch.qos.logback.core.pattern.color;

import static nbcb.cfca.ch.qos.logback.core.pattern.color.ANSIConstants.WHITE_FG;

/**
 * <code>%white(content)</code>, <code>%white(%logger{15} - %message)</code>
 */
public class WhiteCompositeConverter<E> extends ForegroundCompositeConverterBase<E> {

	@Override
	protected String getForegroundColorCode(E event) {
		return WHITE_FG;
	}
}
