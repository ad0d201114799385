/*
 * Checks a string against character rules chosen by OR-ing the flag constants, for example
 * NO_SPACES | CHAR_FIRST.
 */
package lorrilin.game.msgParser;

public class Validation
{
  public static int NO_SYMBOLS = 1;
  public static int NO_NUMBERS = 2;
  public static int CHAR_FIRST = 4;
  public static int LOWER_CASE = 8;
  public static int UPPER_CASE = 16;
  public static int HAS_LETTERS = 32;
	public static int NO_SPACES = 64;
	
  /**
   * Returns false at the first character that breaks an enabled rule, and HAS_LETTERS is checked
   * only after the loop. An empty string passes unless HAS_LETTERS is set. For "a b" with
   * NO_SPACES, the space at index 1 fails.
   */
  public static boolean validateString(String str, int flags)
	{
    char c;
    boolean valid = false;
    boolean hasletter = false;
    
    for(int i=0; i<str.length(); i++)
	  {
  	  c = str.charAt(i);
  	  // The symbol ranges are ASCII punctuation plus every character above 'z', so non-ASCII
  	  // letters fail too. Space and control characters are not counted as symbols.
  	  if ((flags & NO_SYMBOLS) != 0 && (
  	       (c > 'Z' && c <= '`') ||
  		    (c >= ':' && c <= '@') ||
  		    (c > ' ' && c < '0') ||
  		    (c > 'z')))
    	  return valid;
  	  if ((flags & NO_NUMBERS) != 0 && (c >= '0' && c <= '9'))
  	    return valid;
  	  if ((flags & CHAR_FIRST) != 0 && i == 0 && ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z')))
  	    return valid;
  	  if ((flags & LOWER_CASE) != 0 && (c >= 'A' && c <= 'Z'))
  	    return valid;
  	  if ((flags & UPPER_CASE) != 0 && (c >= 'a' && c <= 'z'))
  	    return valid;
  	  if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
  	    hasletter = true;
		if ((flags & NO_SPACES) != 0 && (c == ' '))
			return valid;
	  }

    if ((flags & HAS_LETTERS) == 0 || hasletter)
      valid = true;
    
    return valid;
	}

}
