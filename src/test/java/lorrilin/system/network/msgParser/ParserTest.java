package lorrilin.system.network.msgParser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParserTest {
    /** A field of spaces alone is trimmed to an empty field, by both parsers. */
    @Test
    public void aFieldOfSpacesParsesEmpty() {
        String msg = Message.createMessage(Strings.CHATMSG, " ", "Bob");
        assertEquals("", new ParsedMessage(msg).Parse().argStr(1));
        Parser p = new Parser(msg);
        p.Parse();
        assertEquals("", p.argStr(1));
        assertEquals("Bob", p.argStr(2));
    }
}
