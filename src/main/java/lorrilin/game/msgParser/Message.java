/*
 * Builds outgoing messages by joining a header and its arguments with the NUL delimiter from
 * Strings, which is the same delimiter ParsedMessage and Parser split on. Fixed overloads cover
 * zero to six arguments, and the Vector overload covers any count.
 */
package lorrilin.game.msgParser;

import java.util.Vector;

public class Message
{
	public static String createMessage(String h)
	{
		return h;
	}

	public static String createMessage(String h, String m1)
	{
		return h + Strings.DELIMITER + m1;
	}

	public static String createMessage(String h, String m1, String m2)
	{
		return h + Strings.DELIMITER + m1 + Strings.DELIMITER + m2;
	}

	public static String createMessage(String h, String m1, String m2, String m3)
	{
		return h + Strings.DELIMITER + m1 + Strings.DELIMITER + m2 + Strings.DELIMITER + m3;
	}

	public static String createMessage(String h, String m1, String m2, String m3, String m4)
	{
		return h + Strings.DELIMITER + m1 + Strings.DELIMITER + m2 + Strings.DELIMITER + m3 + Strings.DELIMITER + m4;
	}

	public static String createMessage(String h, String m1, String m2, String m3, String m4, String m5)
	{
		return h + Strings.DELIMITER + m1 + Strings.DELIMITER + m2 + Strings.DELIMITER + m3 + Strings.DELIMITER + m4 + Strings.DELIMITER + m5;
	}

	public static String createMessage(String h, String m1, String m2, String m3, String m4, String m5, String m6)
	{
		return h + Strings.DELIMITER + m1 + Strings.DELIMITER + m2 + Strings.DELIMITER + m3 + Strings.DELIMITER + m4 + Strings.DELIMITER + m5 + Strings.DELIMITER + m6;
	}

	/**
	 * With an empty argList the result is the header plus one trailing delimiter, "H\0", which
	 * String.split turns back into just the header. With ["a","b"] the result is "H\0a\0b", with
	 * no delimiter after the last argument.
	 */
	public static String createMessage(String h, Vector<String> argList)
	{
          String ans = new String();
          ans += h + Strings.DELIMITER;
          for (int i=0; i<argList.size(); i++) {
           ans += argList.elementAt(i);
           if (i != argList.size()-1)
              ans += Strings.DELIMITER;
          }

          return ans;
	}
}
