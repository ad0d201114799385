package lorrilin.game.msgParser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParserTest {
    /** An argument of spaces alone is trimmed to an empty argument, by both parsers. */
    @Test
    public void anArgumentOfSpacesParsesEmpty() {
        String line = Message.createMessage("SAVE_PLAYERDATA", "   ", "7");
        ParsedMessage pm = new ParsedMessage(line);
        pm.Parse();
        assertEquals("", pm.argStr(1));
        Parser p = new Parser(line);
        p.Parse();
        assertEquals("SAVE_PLAYERDATA", p.readString());
        assertEquals("", p.readString());
        assertEquals(Integer.valueOf(7), p.readInt());
    }
}
