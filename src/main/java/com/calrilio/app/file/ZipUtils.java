/*
 * Packs one file or a whole folder tree into a zip archive, and extracts an archive into a folder.
 * zip opens a single ZipOutputStream and passes it to the recursive add, which writes a
 * slash-ended entry for each folder and streams each file through copy. unzip reads the entries in
 * order and checks that each one resolves under the destination before it writes anything for that
 * entry.
 */
package com.calrilio.app.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * ZipUtils — 压缩/解压工具
 *
 * - zip: 压缩单个文件或整个文件夹
 * - unzip: 解压到目标目录（拒绝解压到目标目录之外的条目）
 */
public class ZipUtils {

    public static void zip(String srcPath, String zipPath) throws IOException {
        File src = new File(srcPath);
        if (!src.exists()) throw new FileNotFoundException("源文件不存在: " + srcPath);
        // The absolute form lets add compare each child with the archive through File.equals,
        // which compares path names.
        File zipFile = new File(zipPath).getAbsoluteFile();
        File parent = zipFile.getParentFile();
        if (parent != null) parent.mkdirs();
        // The source's own name is the top entry, so a folder unzips back as a folder of that name.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            add(zos, src, src.getName(), zipFile);
        }
    }

    /**
     * Entry names always use forward slashes, whatever the platform separator; e.g. folder docs
     * holding a.txt gives entries docs/ and docs/a.txt.
     */
    private static void add(ZipOutputStream zos, File f, String name, File zipFile) throws IOException {
        if (f.isDirectory()) {
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            File[] children = f.listFiles();
            // listFiles gives null for an unreadable folder, so its entry is written but stays
            // empty.
            if (children == null) return;
            for (File c : children) {
                // 压缩包本身在源文件夹内时跳过它
                if (!c.getAbsoluteFile().equals(zipFile)) add(zos, c, name + "/" + c.getName(), zipFile);
            }
        } else {
            zos.putNextEntry(new ZipEntry(name));
            try (InputStream in = new FileInputStream(f)) {
                copy(in, zos);
            }
            zos.closeEntry();
        }
    }

    public static void unzip(String zipPath, String destPath) throws IOException {
        File zip = new File(zipPath);
        if (!zip.exists()) throw new FileNotFoundException("压缩包不存在: " + zipPath);
        File dest = new File(destPath);
        // The trailing separator stops a sibling such as /data/out2 from passing the prefix test
        // for /data/out.
        String destRoot = dest.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                File out = new File(dest, e.getName());
                // An entry such as "../x" would land outside dest; the unzip stops there.
                if (!out.getCanonicalPath().startsWith(destRoot)) {
                    throw new IOException("非法条目(超出目标目录): " + e.getName());
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are created for each file because an archive need not list a folder
                // entry before its files.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // Reading from zis yields only the current entry's bytes and then -1, so the
                    // next getNextEntry starts cleanly.
                    copy(zis, os);
                }
            }
        }
    }

    /**
     * Neither stream is closed here, because zis must stay open for the entries that follow.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
