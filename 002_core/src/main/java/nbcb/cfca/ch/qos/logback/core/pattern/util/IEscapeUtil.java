/*
 * Declares one method, escape, which works on a StringBuffer and returns nothing.
 */
package nbcb.cfca.ch.qos.logback.core.pattern.util;

public interface IEscapeUtil {
	public void escape(String escapeChars, StringBuffer buf, char next, int pointer);
}
