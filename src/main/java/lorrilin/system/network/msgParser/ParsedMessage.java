/*
 * Holds one message as its raw string and as a list of arguments, the first being the header. A
 * message built from a string has no arguments until Parse splits it on Strings.DELIMITER; one
 * built from a Vector is marked parsed at once. remove and setArg change only the argument list,
 * which toString rebuilds from, while getOriginalString keeps the text set at construction.
 */
package lorrilin.system.network.msgParser;

import java.util.Vector;

public class ParsedMessage {
    private Vector<String> args;
    private String str;
    private boolean parsed;
    private Object attachment = null;

    public ParsedMessage(String str) {
	this.str = new String(str);
	this.args = new Vector<String>();
	this.parsed = false;
    }

    public ParsedMessage(Vector<String> args) {
	// The caller's Vector is kept, not copied, so later changes on either side are shared.
	this.args = args;
	this.str = new String();
	for (int i = 0; i < args.size(); i++) {
	    str += args.elementAt(i);
	    if (i != (args.size() - 1))
		str += Strings.DELIMITER;
	}
	this.parsed = true;
    }

    /**
     * Only the single quote is escaped, as &#039;; every other character is copied unchanged.
     */
    public static String escapeHTML(String s) {
	StringBuffer sb = new StringBuffer();
	int n = s.length();
	for (int i = 0; i < n; i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '\'':
		sb.append("&#039;");
		break;
	    default:
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    public void setAttachment(Object obj) {
	attachment = obj;
    }

    public Object getAttachment() {
	return attachment;
    }

    public void remove(int idx) {
	args.remove(idx);
    }

    public int getSize() {
	return args.size();
    }

    /**
     * Appends to args rather than replacing them, so a second call duplicates every field; split
     * drops trailing empty fields.
     */
    public ParsedMessage Parse() {
	String[] fields = str.split(Strings.DELIMITER);
	for (int i = 0; i < fields.length; i++)
	    args.add(trimSpaces(fields[i]));
	parsed = true;
	return this;
    }

    public String getOriginalString() {
	return str;
    }

    public String argStr(int idx) {
	return args.elementAt(idx);
    }

    public double argDouble(int idx) {
	return Double.parseDouble(argStr(idx));
    }

    public int argInt(int idx) {
	return Integer.parseInt(argStr(idx));
    }

    public void setArg(int idx, String str) {
	this.args.set(idx, str);
    }

    /**
     * Throws unless Parse ran or the Vector constructor was used, since args is otherwise empty.
     */
    public boolean testHeader(String str) throws Exception {
	if (parsed == false)
	    throw new Exception("Server did not parse this message.");
	else
	    return args.elementAt(0).equals(str);
    }

    /**
     * Strips only the ' ' character from both ends: "  ab " gives i=2, j=3 and returns "ab"; an
     * all-space or empty string returns "".
     */
    private String trimSpaces(String str) {
	int i = 0, j;
	j = str.length() - 1;
	while ((i < str.length()) && str.charAt(i) == ' ')
	    i++;
	while ((j >= i) && str.charAt(j) == ' ')
	    j--;
	return str.substring(i, j + 1);
    }

    @Override
    public String toString() {
	String partial = new String();
	for (int i = 0; i < args.size(); i++) {
	    partial += args.elementAt(i);
	    if (i != (args.size() - 1))
		partial += Strings.DELIMITER;
	}
	return partial;
    }
}
