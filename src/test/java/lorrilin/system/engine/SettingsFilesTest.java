/*
 * Checks two MainProgram settings readers that use files under LorriLin on external storage.
 * isVeteran reads other/initial.mc. getNotifications reads settings/alerts.sc.
 */
package lorrilin.system.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFilesTest {
    /**
     * Resolves the path under LorriLin and creates any parent folders. A null content deletes the
     * file, and any other content replaces what the file held.
     */
    private static File file(String path, String content) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "LorriLin/" + path);
        f.getParentFile().mkdirs();
        if (content == null)
            f.delete();
        else
            Files.write(f.toPath(), content.getBytes());
        return f;
    }

    @Test
    public void isVeteranOnlyForNetcode12OrLessAndOnlyOnce() throws Exception {
        // With no file present, the player is not a veteran.
        file("other/initial.mc", null);
        assertFalse(MainProgram.isVeteran());
        // A netcode of 13 does not count as veteran, and the file is left exactly as it was.
        File f = file("other/initial.mc", "v1.3,13");
        assertFalse(MainProgram.isVeteran());
        assertEquals("v1.3,13", new String(Files.readAllBytes(f.toPath())));
        // Content that cannot be read as version and netcode gives false.
        file("other/initial.mc", "junk");
        assertFalse(MainProgram.isVeteran());
        // A netcode of 12 makes the player a veteran. The file is then rewritten to "v1.4.3,17",
        // so the next call returns false and the answer is true only once.
        file("other/initial.mc", "v1.2,12");
        assertTrue(MainProgram.isVeteran());
        assertEquals("v1.4.3,17", new String(Files.readAllBytes(f.toPath())));
        assertFalse(MainProgram.isVeteran());
    }

    @Test
    public void notificationsAreOnWhenTheFileIsMissingOrHoldsOne() throws Exception {
        // A missing file and a file holding "1" both leave notifications on.
        file("settings/alerts.sc", null);
        assertTrue(MainProgram.getNotifications());
        file("settings/alerts.sc", "1");
        assertTrue(MainProgram.getNotifications());
        // Any other content turns notifications off, including "0", other text and an empty file.
        for (String off : new String[]{"0", "x", ""}) {
            file("settings/alerts.sc", off);
            assertFalse(off, MainProgram.getNotifications());
        }
    }
}
