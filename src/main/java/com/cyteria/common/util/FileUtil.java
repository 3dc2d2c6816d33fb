package com.cyteria.common.util;

import java.io.File;
import java.io.InputStream;

/**
 * Static forwarders to the SDK FileUtil, which defines the actual behaviour. Only isExists is
 * implemented here.
 */
public class FileUtil {

    public static boolean writeContentToFile(String content, String filePath) {
        return valnotix.sdk.core.util.FileUtil.writeContentToFile(content, filePath);
    }

    public static boolean writeContentToFile(String content, String filePath, boolean appendMode) {
        return valnotix.sdk.core.util.FileUtil.writeContentToFile(content, filePath, appendMode);
    }

    /**
     * copy file to target file
     */
    public static void copyFileByStream(File src, File target) {
        valnotix.sdk.core.util.FileUtil.copyFileByStream(src, target);
    }

    public static boolean delFileUnRoot(File path) {
        return valnotix.sdk.core.util.FileUtil.delFileUnRoot(path);
    }

    public static void deleteDirectoryContents(File dir) {
        valnotix.sdk.core.util.FileUtil.deleteDirectoryContents(dir);
    }

    /**
     * new File(null) throws NullPointerException, so path must not be null.
     */
    public static boolean isExists(String path) {
        File f = new File(path);
        return f.exists();
    }


    /**
     * synchronized locks this wrapper class, so it orders only the saves made through here, not
     * direct SDK calls.
     */
    public synchronized static boolean saveDataToFile(byte[] data, String path) {
        return valnotix.sdk.core.util.FileUtil.saveDataToFile(data, path);
    }

    /**
     * Same call as writeContentToFile(content, fileName, append), with the file name given first.
     */
    public static boolean writeFileByLine(String fileName, String content, boolean append) {
        return valnotix.sdk.core.util.FileUtil.writeContentToFile(content, fileName, append);
    }

    public static void writeFileByStream(InputStream src, File f) {
        valnotix.sdk.core.util.FileUtil.writeFileByStream(src, f);
    }
}
