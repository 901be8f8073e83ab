/*
 * Checks the common library's static helpers against a Robolectric application context. It covers
 * JSON saved to app storage and to backup folders, an install id restored from its backup, the
 * Luhn card check, parsing and formatting of colour strings, and lenient reading of booleans from
 * JSON.
 */
package com.alnoro.wrenda.commonlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.alnoro.wrenda.commonlibrary.data.InstallIdStore;
import com.alnoro.wrenda.commonlibrary.database.BackupStorage;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The Robolectric runner gives Context, Color and app directories real behaviour on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
// The app's own Application class is not in the build yet; the library needs only an application.
@Config(application = Application.class)
public class CommonLibraryTest {

    @Test
    public void bookJsonIsKeptInInternalStorageAndBackupsAreRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject book = new JSONObject().put("bookId", "b1").put("pages", 24);
        assertTrue(BackupStorage.saveJSONToInternalStorage(context, "photobook_b1.json", book));
        // Both sides are compared as strings, because JSONObject does not compare by content in
        // equals.
        assertEquals(book.toString(), BackupStorage.getJSONFormInternalStorage(context, "photobook_b1.json").toString());
        // A file that was never written reads back as null rather than throwing.
        assertNull(BackupStorage.getJSONFormInternalStorage(context, "missing.json"));

        // The backup folder sits under the cache directory and is named by the book id.
        String backupDir = new File(context.getCacheDir(), "photobook_backup/b1").getPath();
        // The call takes the folder and a file path inside that folder.
        assertTrue(BackupStorage.saveBackupJSONToInternalStorage(backupDir, backupDir + "/1.json", book));
        assertEquals(24, BackupStorage.getBackupJSONFromInternalStorage(backupDir + "/1.json").getInt("pages"));
        // Removal is by folder path, and the next assertion shows that the whole folder is
        // deleted, not just the file.
        BackupStorage.removeBackupJSONFromInternalStorage(backupDir);
        assertFalse(new File(backupDir).exists());
    }

    @Test
    public void clearedInstallIdComesBackFromItsBackup() {
        // This write sets the extra flag. The steps below show that this copy survives the later
        // write that clears the id.
        InstallIdStore.writeInstalledId("ID-1", true);
        // An empty id written without the flag leaves getInstalledId returning null.
        InstallIdStore.writeInstalledId("");
        assertNull(InstallIdStore.getInstalledId());
        // checkOldIdExisted returns the backed-up id and puts it back, so the next read sees it
        // again.
        assertEquals("ID-1", InstallIdStore.checkOldIdExisted());
        assertEquals("ID-1", InstallIdStore.getInstalledId());
    }

    @Test
    public void cardNumbersPassTheLuhnCheckOnlyWhenValid() {
        // Luhn worked through: from the right, every second digit is doubled. The 4 becomes 8 and
        // seven 1s become 2s, which adds 8 plus 14. The eight undoubled 1s add 8, for a total of
        // 30, a multiple of 10. Spaces are accepted.
        assertTrue(DisplayUtils.isValidLuhnCreditCard("4111 1111 1111 1111"));
        // The last digit is not doubled, so raising it from 1 to 2 makes the total 31, which fails
        // the check.
        assertFalse(DisplayUtils.isValidLuhnCreditCard("4111 1111 1111 1112"));
        assertFalse(DisplayUtils.isValidLuhnCreditCard("4111-abcd"));
    }

    @Test
    public void serverColoursAndFlagsAreReadLeniently() throws Exception {
        // The three-digit form doubles each digit: F00 becomes FF0000, which is opaque red.
        assertEquals(Color.RED, DisplayUtils.colorWithHexString("#F00"));
        // Eight digits are read with alpha first: 80 is about half opacity over FF0000.
        assertEquals(0x80FF0000, DisplayUtils.colorWithHexString("#80FF0000"));
        // Formatting gives six upper-case digits with no alpha.
        assertEquals("#FF0000", DisplayUtils.hexStringForColor(Color.RED));
        JSONObject json = new JSONObject().put("a", "1").put("b", 0).put("c", "maybe");
        // The string "1" counts as true, the number 0 as false, and an unreadable "maybe" falls
        // back to the given default.
        assertTrue(JsonHelper.optBoolean(json, "a", false));
        assertFalse(JsonHelper.optBoolean(json, "b", true));
        assertTrue(JsonHelper.optBoolean(json, "c", true));
    }
}
