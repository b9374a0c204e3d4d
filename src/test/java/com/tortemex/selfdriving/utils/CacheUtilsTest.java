/*
 * Checks CacheUtils on a real temporary folder: the folder size counts files inside nested
 * subfolders, the formatted size text follows that count, and deleteFolderFile empties the folder
 * but keeps it when its flag is false, and removes it when the flag is true.
 */
package com.tortemex.selfdriving.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class CacheUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void sizesAFolderWithItsSubfoldersAndDeletesIt() throws Exception {
        File root = temp.newFolder("cache");
        File sub = new File(root, "sub");
        sub.mkdirs();
        Files.write(new File(root, "a").toPath(), new byte[1000]);
        Files.write(new File(sub, "b").toPath(), new byte[1048]);
        // The two files add up to 1000 + 1048 = 2048 bytes, and getFormatSize shows that as 2048 /
        // 1024 = 2.00KB.
        assertEquals(2048, CacheUtils.getFolderSize(root));
        assertEquals("2.00KB", CacheUtils.getFormatSize(CacheUtils.getFolderSize(root)));

        CacheUtils.deleteFolderFile(root.getPath(), false);
        assertTrue(root.exists());
        assertEquals(0, CacheUtils.getFolderSize(root));
        assertEquals("0.0Byte", CacheUtils.getFormatSize(CacheUtils.getFolderSize(root)));
        CacheUtils.deleteFolderFile(root.getPath(), true);
        assertFalse(root.exists());
    }
}
