/*
 * Stand-in for the Google Play APK expansion library's ZipResourceFile, which no registry serves:
 * reads the central directory of a zip whose entries are stored uncompressed and hands each entry
 * out as an AssetFileDescriptor over its bytes in the file.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class ZipResourceFile {

    private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
    private static final int CENTRAL_DIRECTORY_ENTRY = 0x02014b50;
    private static final int LOCAL_HEADER_SIZE = 30;

    private final File file;
    /** Entry name to {data offset, length}. */
    private final Map<String, long[]> entries = new HashMap<>();

    public ZipResourceFile(File zipFile) throws IOException {
        file = zipFile;
        try (RandomAccessFile raf = new RandomAccessFile(zipFile, "r")) {
            // The end record sits in the last 22 bytes plus the comment, at most 64 KiB.
            int tail = (int) Math.min(raf.length(), 22 + 0xFFFF);
            ByteBuffer end = read(raf, raf.length() - tail, tail);
            int pos = tail - 22;
            while (pos >= 0 && end.getInt(pos) != END_OF_CENTRAL_DIRECTORY) {
                pos--;
            }
            if (pos < 0) {
                throw new IOException("Not a zip file: " + zipFile);
            }
            int count = end.getShort(pos + 10) & 0xFFFF;
            long directorySize = end.getInt(pos + 12) & 0xFFFFFFFFL;
            long directoryOffset = end.getInt(pos + 16) & 0xFFFFFFFFL;
            ByteBuffer directory = read(raf, directoryOffset, (int) directorySize);
            int at = 0;
            for (int i = 0; i < count; i++) {
                if (directory.getInt(at) != CENTRAL_DIRECTORY_ENTRY) {
                    throw new IOException("Bad central directory in " + zipFile);
                }
                int method = directory.getShort(at + 10) & 0xFFFF;
                long size = directory.getInt(at + 24) & 0xFFFFFFFFL;
                int nameLength = directory.getShort(at + 28) & 0xFFFF;
                int extraLength = directory.getShort(at + 30) & 0xFFFF;
                int commentLength = directory.getShort(at + 32) & 0xFFFF;
                long headerOffset = directory.getInt(at + 42) & 0xFFFFFFFFL;
                byte[] name = new byte[nameLength];
                directory.position(at + 46);
                directory.get(name);
                if (method == 0) {
                    // The local header's own name and extra lengths decide where the data starts.
                    ByteBuffer local = read(raf, headerOffset, LOCAL_HEADER_SIZE);
                    long dataOffset = headerOffset + LOCAL_HEADER_SIZE + (local.getShort(26) & 0xFFFF)
                            + (local.getShort(28) & 0xFFFF);
                    entries.put(new String(name, "UTF-8"), new long[] {dataOffset, size});
                }
                at += 46 + nameLength + extraLength + commentLength;
            }
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The stored entry's bytes, or null when there is no such stored entry.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        long[] entry = entries.get(assetPath);
        if (entry == null) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry[0], entry[1]);
        } catch (IOException e) {
            return null;
        }
    }
}
