package com.ralvera;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * commons-io's FileUtils with the app's quiet delete and create helpers.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    public static boolean delete(File file) {
        return deleteQuietly(file);
    }

    public static boolean deleteRecursively(File file) {
        return deleteQuietly(file);
    }

    public static boolean mkdirs(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void copy(InputStream source, File destination) throws IOException {
        copyInputStreamToFile(source, destination);
    }

    public static long copy(File source, OutputStream destination) throws IOException {
        return copyFile(source, destination);
    }

    public static void copyToFile(InputStream source, File destination) throws IOException {
        copyInputStreamToFile(source, destination);
    }
}
