package com.cyteria.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * File helpers of the SDK.
 */
public class FileUtil {

    /**
     * Appends content to the file at filePath, creating it and its folders; true on success.
     */
    public static boolean writeContentToFile(String filePath, String content) {
        return writeContentToFile(filePath, content, true);
    }

    /**
     * Writes content to the file at filePath (appended, or replacing it when appendMode is false),
     * creating it and its folders; true on success.
     */
    public static boolean writeContentToFile(String filePath, String content, boolean appendMode) {
        if (filePath == null || content == null) {
            return false;
        }
        File f = new File(filePath);
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f, appendMode), StandardCharsets.UTF_8)) {
            w.write(content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * copy file to target file
     */
    public static void copyFileByStream(File src, File target) {
        try (InputStream in = new FileInputStream(src)) {
            writeFileByStream(in, target);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the file, or the folder with everything in it; true when nothing is left.
     */
    public static boolean delFileUnRoot(File path) {
        if (path == null || !path.exists()) {
            return true;
        }
        if (path.isDirectory()) {
            deleteDirectoryContents(path);
        }
        return path.delete();
    }

    /**
     * Deletes everything inside dir and keeps dir itself.
     */
    public static void deleteDirectoryContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            delFileUnRoot(f);
        }
    }

    /**
     * new File(null) throws NullPointerException, so path must not be null.
     */
    public static boolean isExists(String path) {
        File f = new File(path);
        return f.exists();
    }


    /**
     * Writes data as the whole content of the file at path, creating its folders. synchronized so
     * that saves do not interleave.
     */
    public synchronized static boolean saveDataToFile(byte[] data, String path) {
        File f = new File(path);
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(f, false)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same call as writeContentToFile(fileName, content, append), with the content given first.
     */
    public static boolean writeFileByLine(String content, String fileName, boolean append) {
        return writeContentToFile(fileName, content, append);
    }

    /**
     * Copies the stream into file f (replacing it), creating its folders. The stream is not closed.
     */
    public static void writeFileByStream(InputStream src, File f) {
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(f, false)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = src.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
