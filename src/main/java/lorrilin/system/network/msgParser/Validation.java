/*
 * Checks a string against a bit mask of rules combined with |, and returns false at the first
 * character that breaks one. HAS_LETTERS is checked only after the loop, so an empty string passes
 * every other flag.
 */
package lorrilin.system.network.msgParser;

public class Validation {

    public static int NO_SYMBOLS = 0x01;
    public static int NO_NUMBERS = 0x02;
    public static int CHAR_FIRST = 0x04;
    public static int LOWER_CASE = 0x08;
    public static int UPPER_CASE = 0x10;
    public static int HAS_LETTERS = 0x20;
    public static int NO_SPACES = 0x40;

    public static boolean validateString(String str, int flags) {
	boolean hasletter = false;
	for (int i = 0; i < str.length(); i++) {
	    char c = str.charAt(i);
	    // Rejects the ASCII punctuation ranges !-/, :-@ and [-`, plus every char above z, which
	    // covers all non-ASCII; space and control characters pass.
	    if (((flags & NO_SYMBOLS) != 0)
		    && ((c > 'Z' && c <= '`') || (c >= ':' && c <= '@')
			    || (c > ' ' && c < '0') || (c > 'z'))) {
		return false;
	    }
	    if (((flags & NO_NUMBERS) != 0) && (c >= '0' && c <= '9')) {
		return false;
	    }
	    // Only the character at index 0 is tested.
	    if (((flags & CHAR_FIRST) != 0)
		    && (i == 0 && ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z')))) {
		return false;
	    }
	    if (((flags & LOWER_CASE) != 0) && (c >= 'A' && c <= 'Z')) {
		return false;
	    }
	    if (((flags & UPPER_CASE) != 0) && (c >= 'a' && c <= 'z')) {
		return false;
	    }
	    if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
		hasletter = true;
	    }
	    if (((flags & NO_SPACES) != 0) && (c == ' ')) {
		return false;
	    }

	}
	if ((flags & HAS_LETTERS) != 0) {
	    if (!hasletter)
		return false;
	}
	return true;
    }
}
