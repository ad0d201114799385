/*
 * Builds wire strings by joining a header and its arguments with Strings.DELIMITER, so that
 * ParsedMessage.Parse or Parser.Parse can split them back. For example, createMessage("JOIN", "a",
 * "b") gives JOIN, a and b with one delimiter between each pair.
 */
package lorrilin.system.network.msgParser;

import java.util.Vector;

public class Message {
    public static String createMessage(String header) {
	return header;
    }

    public static String createMessage(String header, String arg1) {
	return header + Strings.DELIMITER + arg1;
    }

    public static String createMessage(String header, String arg1, String arg2) {
	return header + Strings.DELIMITER + arg1 + Strings.DELIMITER + arg2;
    }

    public static String createMessage(String header, String arg1, String arg2,
	    String arg3) {
	return header + Strings.DELIMITER + arg1 + Strings.DELIMITER + arg2
		+ Strings.DELIMITER + arg3;
    }

    public static String createMessage(String header, String arg1, String arg2,
	    String arg3, String arg4) {
	return header + Strings.DELIMITER + arg1 + Strings.DELIMITER + arg2
		+ Strings.DELIMITER + arg3 + Strings.DELIMITER + arg4;
    }

    public static String createMessage(String header, String arg1, String arg2,
	    String arg3, String arg4, String arg5) {
	return header + Strings.DELIMITER + arg1 + Strings.DELIMITER + arg2
		+ Strings.DELIMITER + arg3 + Strings.DELIMITER + arg4
		+ Strings.DELIMITER + arg5;
    }

    /**
     * The delimiter after the header is always added. An empty argList therefore yields the header
     * plus one trailing delimiter, and split drops the empty trailing field when parsing. For
     * ["x","y"] the loop adds x, a delimiter, then y, with none after the last.
     */
    public static String createMessage(String header, Vector<String> argList) {
	String ans = new String();
	ans += header + Strings.DELIMITER;
	for (int i = 0; i < argList.size(); i++) {
	    ans += argList.elementAt(i);
	    if (i != (argList.size() - 1))
		ans += Strings.DELIMITER;
	}
	return ans;
    }

}
