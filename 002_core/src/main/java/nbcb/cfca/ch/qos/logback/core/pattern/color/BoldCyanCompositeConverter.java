/*
 * Supplies a bold cyan foreground code, the same for every event, to the base converter.
 */
package nbcb.cfca.ch.qos.logback.core.pattern.color;

import static nbcb.cfca.ch.qos.logback.core.pattern.color.ANSIConstants.BOLD;
import static nbcb.cfca.ch.qos.logback.core.pattern.color.ANSIConstants.CYAN_FG;

public class BoldCyanCompositeConverter<E> extends ForegroundCompositeConverterBase<E> {

	@Override
	protected String getForegroundColorCode(E event) {
		// Concatenates to "1;36", with BOLD's semicolon separating the two parameters.
		return BOLD + CYAN_FG;
	}

}
