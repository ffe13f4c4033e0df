/*
 * Feeds reply text with bracketed file tool lines through the run helper, then checks both the
 * rendered result text and the files left on disk. Each test works in its own temporary folder
 * with absolute paths. cancelOnce is set before the runs whose confirmation the assertions expect
 * to be declined.
 */
package com.calrilio.app.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrilio.app.service.ToolLinesBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The FILE_*, ZIP and UNZIP tool lines of a reply, run through HYAiService on real files. */
@RunWith(RobolectricTestRunner.class)
public class FileToolsTest extends ToolLinesBase {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileLinesWriteReadListZipUnzipAndDelete() throws Exception {
        String d = tmp.getRoot().getAbsolutePath();
        // The written content hello:world contains a colon and must come back whole from the read.
        String r = run("[FILE_WRITE:" + d + "/docs/a.txt:hello:world]\n"
                + "[FILE_CREATE_DIR:" + d + "/docs/sub]\n"
                + "[FILE_READ:" + d + "/docs/a.txt]\n"
                + "[FILE_SEARCH:" + d + ":A.TXT]\n"
                + "[FILE_INFO:" + d + "/docs/a.txt]\n"
                + "[ZIP:" + d + "/docs:" + d + "/docs.zip]\n"
                + "[UNZIP:" + d + "/docs.zip:" + d + "/out]\n"
                + "[FILE_READ:" + d + "/out/docs/a.txt]");
        assertTrue(r, r.contains("**[Written]** OK"));
        assertTrue(r, r.contains("**[Dir]** 目录已创建: " + d + "/docs/sub"));
        assertTrue(r, r.contains("**[Read]** " + d + "/docs/a.txt\n```\nhello:world\n```"));
        // The search for A.TXT finds a.txt, so matching ignores case.
        assertTrue(r, r.contains("**[Search]** A.TXT (1)\n[FILE] a.txt"));
        // 11 B is the byte length of hello:world.
        assertTrue(r, r.contains("**[Info]** " + d + "/docs/a.txt | File | 11 B"));
        assertTrue(r, r.contains("**[Zipped]** OK") && r.contains("**[Unzipped]** OK"));
        assertTrue(r, r.contains("**[Read]** " + d + "/out/docs/a.txt\n```\nhello:world\n```"));
        // The empty sub folder must also survive the zip and unzip round trip.
        assertTrue(new File(d, "out/docs/sub").isDirectory());

        // 解压会覆盖文件，要先确认；写入的内容可以跨行
        cancelOnce = "解压文件";
        r = run("[UNZIP:" + d + "/docs.zip:" + d + "/out2]\n[FILE_WRITE:" + d + "/two.txt:第一行\n  第二行]\n完");
        // A declined unzip leaves no trace, so out2 is never created.
        assertTrue(r, r.contains("**[Unzip]** 取消") && !new File(d, "out2").exists());
        assertEquals("第一行\n  第二行", new String(Files.readAllBytes(new File(d, "two.txt").toPath()), "UTF-8"));
        // Plain text after a tool line stays in place after that line's result.
        assertTrue(r, r.endsWith("**[Written]** OK\n完"));

        cancelOnce = "删除文件";
        r = run("[FILE_DELETE:" + d + "/docs]");
        // The declined delete leaves the file in place; the next run, with no refusal expected,
        // removes the whole folder.
        assertTrue(r, r.contains("**[Delete]** 取消") && new File(d, "docs/a.txt").exists());
        r = run("[FILE_DELETE:" + d + "/docs]");
        assertTrue(r, r.contains("**[Delete]** 目录已删除: " + d + "/docs"));
        assertFalse(new File(d, "docs").exists());
    }

    @Test
    public void missingFileAndZipSlipEntryAreRefused() throws Exception {
        String d = tmp.getRoot().getAbsolutePath();
        // The archive is built by hand because an entry named ../escaped.txt points one level
        // above the unzip target.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(d + "/evil.zip"))) {
            z.putNextEntry(new ZipEntry("../escaped.txt"));
            z.write("x".getBytes());
            z.closeEntry();
        }
        String r = run("[FILE_READ:" + d + "/none.txt]\n[FILE_INFO:" + d + "/none.txt]\n"
                + "[UNZIP:" + d + "/evil.zip:" + d + "/out]");
        assertTrue(r, r.contains("**[Read Fail]** 文件不存在: " + d + "/none.txt"));
        assertTrue(r, r.contains("**[Info]** 未找到"));
        assertTrue(r, r.contains("**[Unzip Fail]** 非法条目"));
        // The target out sits directly in d, so escaped.txt would have appeared here if the entry
        // had been written.
        assertFalse(new File(d, "escaped.txt").exists());
    }
}
