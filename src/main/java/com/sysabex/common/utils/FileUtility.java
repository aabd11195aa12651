/*
 * Byte-level file helpers built on one buffered copy loop, plus the separators of the stored log
 * line format.
 */
package com.sysabex.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtility {
    /**
     * Separates the fields of a stored log line "time SEPARATOR message SEPARATOR level
     * [SEPARATOR actionId]"; it is used as a regex, so it holds no regex metacharacters.
     */
    public static final String SEPARATOR = "~#~";
    /**
     * Ends a stored log line.
     */
    public static final String SEPARATOR_NEW_LINE = "\n";

    private FileUtility() {
    }

    /**
     * Overwrites dst if it exists. Both streams are closed even when the copy throws, the output
     * before the input.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            // Opened inside the outer try, so a failure to create dst still closes the input.
            OutputStream out = new FileOutputStream(dst);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The whole content of a file; null for a directory (a video attachment is a folder of frames).
     */
    public static byte[] convertFileToBytes(File file) throws IOException {
        // Checked first because opening a directory with FileInputStream throws.
        if (file.isDirectory()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Holds the whole file in memory, so the file size is bounded by the available heap.
            copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies 8192 bytes at a time until read returns -1; a short read writes only count bytes.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
