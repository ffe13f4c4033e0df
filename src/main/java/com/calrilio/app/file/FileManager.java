/*
 * Synchronous helpers over java.io.File. readFile and writeFile read and write UTF-8 text and
 * throw IOException on failure. createDirectory and delete return status strings instead of
 * throwing. searchFiles walks a folder tree matching names, and getFileInfo reports a path's
 * details with a recursive total for folders. Deletion, search and folder sizing each recurse
 * through child listings.
 */
package com.calrilio.app.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * FileManager — 文件管理模块
 *
 * 提供文件操作能力，包括：
 * - 读取/写入文件
 * - 创建目录
 * - 删除文件/目录
 * - 搜索文件
 * - 文件信息
 */
public class FileManager {

    /**
     * 文件信息。size is the file length in bytes; for a folder it is the total of the files inside.
     */
    public static class FileInfo {
        public String name;
        public String path;
        public boolean isDirectory;
        public long size;

        public FileInfo(File f) {
            this.name = f.getName();
            this.path = f.getAbsolutePath();
            this.isDirectory = f.isDirectory();
            // File.length for now. Only getFileInfo replaces this with a recursive total for
            // folders, so folder entries from searchFiles keep the value from File.length.
            this.size = f.length();
        }

        // Same binary thresholds as PhoneController's size text: 1536 prints "1.5 KB".
        public String getFormattedSize() {
            // 1023 gives "1023 B", 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". String.format
            // uses the default locale, so the decimal separator can differ between devices.
            if (size < 1024) return size + " B";
            else if (size < 1024*1024) return String.format("%.1f KB", size/1024.0);
            else if (size < 1024L*1024*1024) return String.format("%.1f MB", size/(1024.0*1024));
            else return String.format("%.1f GB", size/(1024.0*1024*1024));
        }
    }

    // ─────────────────────────────────────────────
    // 读写
    // ─────────────────────────────────────────────

    public String readFile(String path) throws IOException {
        File f = new File(path);
        // A missing path throws FileNotFoundException, and a folder throws IOException.
        if (!f.exists()) throw new FileNotFoundException("文件不存在: " + path);
        if (f.isDirectory()) throw new IOException("这是一个目录: " + path);
        // Read as UTF-8, the same encoding writeFile uses.
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // The loop stops when read returns -1 at end of file; the whole file is held in memory
            // before decoding.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public void writeFile(String path, String content) throws IOException {
        File f = new File(path);
        // 自动创建缺失的父目录；已有文件会被覆盖
        File parent = f.getAbsoluteFile().getParentFile();
        // getAbsoluteFile gives a bare relative name such as "a.txt" a real parent instead of
        // null. If the parent folders cannot be made, nothing is written.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("无法创建目录: " + parent.getPath());
        }
        // FileOutputStream truncates an existing file before writing.
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ─────────────────────────────────────────────
    // 目录/删除
    // ─────────────────────────────────────────────

    public String createDirectory(String path) {
        try {
            File dir = new File(path);
            // An existing folder is reported before a file with the same name, so neither case
            // calls mkdirs.
            if (dir.isDirectory()) return "目录已存在: " + path;
            if (dir.exists()) return "创建失败: 已存在同名文件 " + path;
            // mkdirs also creates any missing intermediate folders.
            return dir.mkdirs() ? "目录已创建: " + path : "创建目录失败: " + path;
        } catch (Exception e) {
            return "创建目录失败: " + e.getMessage();
        }
    }

    public String delete(String path) {
        try {
            File f = new File(path);
            if (!f.exists()) return "文件不存在: " + path;
            // Read before deleting, because isDirectory is false once the path is gone.
            boolean dir = f.isDirectory();
            // A folder is removed together with everything inside it.
            if (!deleteRecursive(f)) return "删除失败: " + path;
            return (dir ? "目录已删除: " : "文件已删除: ") + path;
        } catch (Exception e) {
            return "删除失败: " + e.getMessage();
        }
    }

    private boolean deleteRecursive(File f) {
        // listFiles gives null when a folder cannot be listed. Results for the children are not
        // checked, but the final delete fails if any child remains, so the caller still sees
        // failure.
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            for (File c : children) deleteRecursive(c);
        }
        return f.delete();
    }

    // ─────────────────────────────────────────────
    // 搜索/信息
    // ─────────────────────────────────────────────

    public List<FileInfo> searchFiles(String dir, String keyword) {
        List<FileInfo> result = new ArrayList<>();
        // The match is on the name only and ignores case. A missing folder gives an empty list.
        search(new File(dir), keyword.toLowerCase(Locale.ROOT), result);
        // The keyword is lowercased once with the root locale, so matching does not depend on the
        // device language.
        return result;
    }

    private void search(File dir, String keyword, List<FileInfo> result) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            // A matching folder is added and is also searched, so a parent appears before its
            // contents, in listing order.
            if (c.getName().toLowerCase(Locale.ROOT).contains(keyword)) result.add(new FileInfo(c));
            if (c.isDirectory()) search(c, keyword, result);
        }
    }

    public FileInfo getFileInfo(String path) {
        File f = new File(path);
        // Returns null for a path that does not exist.
        if (!f.exists()) return null;
        FileInfo info = new FileInfo(f);
        // The folder entry's size is replaced by the sum of its files.
        if (info.isDirectory) info.size = sizeOf(f);
        return info;
    }

    private long sizeOf(File f) {
        File[] children = f.listFiles();
        // listFiles is null for a regular file, which returns its length, and for an unreadable
        // folder, which counts as 0. A folder holding a 100-byte file and a subfolder with a
        // 50-byte file totals 150.
        if (children == null) return f.isDirectory() ? 0 : f.length();
        long total = 0;
        for (File c : children) total += sizeOf(c);
        return total;
    }
}
