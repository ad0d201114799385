/*
 * Splits a delimited message into space-trimmed arguments, as ParsedMessage does but without
 * attachments or editing. Parse must be called before testHeader, and args stays empty until then.
 */
package lorrilin.system.network.msgParser;

import java.util.Vector;

public class Parser {
    private Vector<String> args;
    private String str;
    private boolean parsed;

    public Parser(String str) {
	this.str = new String(str);
	this.args = new Vector<String>();
	this.parsed = false;
    }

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

    public int getSize() {
	return args.size();
    }

    public void Parse() {
	// Each call appends the fields again, so calling Parse twice doubles the list.
	String[] fields = str.split(Strings.DELIMITER);
	for (int i = 0; i < fields.length; i++)
	    args.add(trimSpaces(fields[i]));
	parsed = true;
    }

    /**
     * Returns the live list, so the caller's edits change what argStr and getSize see.
     */
    public Vector<String> getArgs() {
	return args;
    }

    public String argStr(int idx) {
	return args.elementAt(idx);
    }

    public int argInt(int idx) {
	return Integer.parseInt(argStr(idx));
    }

    /**
     * The header is argument 0, compared with case-sensitive equals.
     */
    public boolean testHeader(String str) throws Exception {
	if (parsed == false)
	    throw new Exception("Server did not parse this message.");
	else
	    return args.elementAt(0).equals(str);
    }

    private String trimSpaces(String str) {
	int i = 0, j;
	j = str.length() - 1;
	while ((i < str.length()) && str.charAt(i) == ' ')
	    i++;
	while ((j >= i) && str.charAt(j) == ' ')
	    j--;
	return str.substring(i, j + 1);
    }
}
