package lorrilin.system.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class FixedSeparatorMessageTokenizerTest {
    /** A character split over two reads is kept whole; a malformed byte is replaced, and what follows is kept. */
    @Test
    public void aSplitCharacterAndAMalformedByteLoseNoText() {
        FixedSeparatorMessageTokenizer t = new FixedSeparatorMessageTokenizer("\1", StandardCharsets.UTF_8);
        byte[] b = "CHATMSG\0h\u00e9llo\1".getBytes(StandardCharsets.UTF_8);
        t.addBytes(ByteBuffer.wrap(Arrays.copyOf(b, 10))); // ends inside the two bytes of the accented e
        assertFalse(t.hasMessage());
        t.addBytes(ByteBuffer.wrap(Arrays.copyOfRange(b, 10, b.length)));
        assertTrue(t.hasMessage());
        assertEquals("CHATMSG\0h\u00e9llo", t.nextMessage());
        t.addBytes(ByteBuffer.wrap(new byte[] {'a', (byte) 0xFF, 1, 'o', 'k', 1}));
        assertTrue(t.hasMessage());
        assertEquals("a\uFFFD", t.nextMessage());
        assertTrue(t.hasMessage());
        assertEquals("ok", t.nextMessage());
    }
}
