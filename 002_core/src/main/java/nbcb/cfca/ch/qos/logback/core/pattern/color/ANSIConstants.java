/*
 * Holds the pieces of ANSI color escape sequences: ESC_START, then an optional BOLD, then one
 * color code, then ESC_END.
 */
package nbcb.cfca.ch.qos.logback.core.pattern.color;

public class ANSIConstants {
	/**
	 * This is the Escape character, see 033 in octal (http://en.wikipedia.org/wiki/ANSI_escape_code#Sequence_elements)
	 */
	public final static String ESC_START = "\u001b[";

	public final static String ESC_END = "m";

	/**
	 * The trailing semicolon separates it from the color code that follows, giving "1;36" for BOLD
	 * + CYAN_FG.
	 */
	public final static String BOLD = "1;";
	public final static String BLACK_FG = "30";
	public final static String RED_FG = "31";
	public final static String GREEN_FG = "32";
	public final static String YELLOW_FG = "33";
	public final static String BLUE_FG = "34";
	public final static String MAGENTA_FG = "35";
	public final static String CYAN_FG = "36";
	public final static String WHITE_FG = "37";
	/**
	 * Code 39 restores the terminal's default foreground color.
	 */
	public final static String DEFAULT_FG = "39";
}
