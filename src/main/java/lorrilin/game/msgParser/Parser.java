/*
 * Splits a message the same way as ParsedMessage and adds a read cursor. After Parse sets the
 * cursor to zero, the read methods each return the next argument in order and advance, and they
 * return null once every argument is consumed. decreaseCounter steps back one place so the last
 * value can be read again.
 */
package lorrilin.game.msgParser;

import java.util.Vector;

public class Parser
{
  /**
   * Before Parse it is zero and args is empty, so every read method returns null.
   */
  private int counter;
	private String str;
  private Vector<String> args;
  private boolean parsed;

  public Parser(String s)
  {
		str = new String(s);
    args = new Vector<String>();
    parsed = false;
  }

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

  public int getSize()
  {
		return args.size();
  }
  public void Parse()
  {
		String[] arr;
		arr = str.split(Strings.DELIMITER);
		for(int i=0; i<arr.length; i++)
			args.add(trimSpaces(arr[i]));
		parsed = true;
		counter = 0;
  }

	public String readString() {
		return (counter==args.size()) ? null : argStr(counter++);
	}

	public Integer readInt() {
		// counter++ is evaluated before argInt runs, so the cursor still advances when the text is
		// not a number and NumberFormatException is thrown.
		return (counter==args.size()) ? null : argInt(counter++);
	}

	public Boolean readBoolean() {
		return (counter==args.size()) ? null : argBoolean(counter++);
	}

	public Double readDouble() {
		return (counter==args.size()) ? null : argDouble(counter++);
	}

  public String argStr(int idx)
  {
		return args.elementAt(idx);
  }

  public double argDouble(int idx)
  {
		return Double.parseDouble(args.elementAt(idx));
  }

  public int argInt(int idx)
  {
		return Integer.parseInt(argStr(idx));
  }

	public void decreaseCounter() {
		counter--;
	}

  public boolean argBoolean(int idx)
  {
		// Gives true only for "true" in any letter case, and false for any other text rather than
		// an error.
		return Boolean.parseBoolean(argStr(idx));
  }

  public boolean testHeader(String str)throws Exception
  {
		if (!parsed)
			throw new Exception("Server did not parse this message.");
		return args.elementAt(0).equals(str);
  }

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
