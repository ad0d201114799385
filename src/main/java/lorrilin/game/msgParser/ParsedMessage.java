/*
 * Holds one received message string and splits it on the NUL delimiter into space-trimmed
 * arguments, with the header at index 0. Parse must run before the indexed getters return anything
 * useful, and before testHeader, which throws otherwise. The caller can attach any object to the
 * message and fetch it back later.
 */
package lorrilin.game.msgParser;

import java.util.Vector;

public class ParsedMessage
{
  private Object attachment = null;
  private String str;
  private Vector<String> args;
  private boolean parsed;

  public ParsedMessage(String s)
  {
          str = new String(s);
          args = new Vector<String>();
          parsed = false;
  }

  /**
   * Only the single quote is replaced, by its numeric HTML entity, and every other character
   * passes through unchanged.
   */
  public static String escapeHTML(String s)
  {
	    int i;
	    StringBuffer sb = new StringBuffer();
	    int n = s.length();
	    for (i = 0; i < n; i++) {
	        char c = s.charAt(i);
	        switch (c) {
	        case '\'': sb.append("&#039;"); break;
	        default:
	             sb.append(c);break;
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
  
  public int getSize()
  {
          return args.size();
  }
  /**
   * args is never cleared, so a second call appends the same arguments again after the first set.
   */
  public void Parse()
  {
          String[] arr;
          arr = str.split(Strings.DELIMITER);
          for(int i=0; i<arr.length; i++)
                  args.add(trimSpaces(arr[i]));
          parsed = true;
  }

  public String getOriginalString() {
	  return str;
  }

  public String argStr(int idx)
  {
          return args.elementAt(idx);
  }

  public double argDouble(int idx)
  {
          return Double.parseDouble(argStr(idx));
  }

  public int argInt(int idx)
  {
          return Integer.parseInt(argStr(idx));
  }

  public boolean testHeader(String str)throws Exception
  {
          if (!parsed)
                  throw new Exception("Server did not parse this message.");
          return args.elementAt(0).equals(str);
  }

  /**
   * Strips only ASCII spaces, not tabs or other whitespace as String.trim does. An all-space
   * string yields "", because j falls below i.
   */
  private String trimSpaces(String str)
  {
          int i = 0, j = str.length()-1;
          while(i < str.length() && str.charAt(i) == ' ')
                i++;
          while(j >= i && str.charAt(j) == ' ')
                j--;
          return str.substring(i, j+1);
  }
}
