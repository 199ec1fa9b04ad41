/*
 * Keeps string values on disk, one file per key, and removes the least recently used files once
 * the total byte size passes maxSize. open either wipes the directory, when its version file holds
 * another app version, or rebuilds the index from the files, ordered by modification time. put
 * writes through a temporary file and then trims. get refreshes both the in-memory order and the
 * file's time, so recency survives a reopen. All instance methods that touch the index are
 * synchronized.
 */
package net.evlaro.android.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small disk cache of string values with a size bound: one file per key in the cache directory,
 * the least recently used entries removed when the total size passes maxSize. A cache written by
 * another app version is cleared when opened.
 */
public final class DiskLruCache {
    /**
     * Holds the app version and is never counted as an entry.
     */
    private static final String VERSION_FILE = "cache.version";
    private final File directory;
    private final long maxSize;
    /**
     * Sum of the recorded file lengths in bytes, kept in step with entries.
     */
    private long size;
    // key file name -> size, in access order (eldest first)
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Instances come only from open, which checks the arguments and loads the index.
     */
    private DiskLruCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File directory, int appVersion, long maxSize) throws IOException {
        // A bound of zero or less is refused.
        if (maxSize <= 0) throw new IllegalArgumentException("maxSize <= 0");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cannot create " + directory);
        DiskLruCache cache = new DiskLruCache(directory, maxSize);
        File versionFile = new File(directory, VERSION_FILE);
        String stored = versionFile.exists() ? read(versionFile) : null;
        File[] files = directory.listFiles();
        // A missing or different version wipes every file, the old version file included, then
        // writes the new version and returns an empty cache.
        if (!String.valueOf(appVersion).equals(stored)) {
            for (File file : files) file.delete();
            write(versionFile, String.valueOf(appVersion));
            return cache;
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        // Ascending modification time, so the entries are inserted eldest first and match the
        // order trimToSize removes them in.
        list.sort(new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : list) {
            // Leftover temporary files from an interrupted put are skipped.
            if (file.getName().equals(VERSION_FILE) || file.getName().endsWith(".tmp")) continue;
            cache.entries.put(file.getName(), file.length());
            cache.size += file.length();
        }
        // No trimming happens here, so a loaded cache can exceed maxSize until the next put.
        return cache;
    }

    public synchronized void put(String key, String value) throws IOException {
        String name = fileName(key);
        File tmp = new File(directory, name + ".tmp");
        write(tmp, value);
        File file = new File(directory, name);
        // The value goes to a temporary file first, so a failed write never leaves a half-written
        // entry under the real name. On failure the index is unchanged.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot write " + file);
        }
        Long old = entries.put(name, file.length());
        // Replacing a 40-byte entry with 70 bytes adds 30 to size.
        size += file.length() - (old != null ? old : 0);
        // An entry larger than maxSize on its own is trimmed too, even the one just written.
        trimToSize();
    }

    public synchronized boolean contains(String key) {
        // containsKey does not change the access order.
        return entries.containsKey(fileName(key));
    }

    /** The entry for the key, or null when there is none. */
    public synchronized Snapshot get(String key) throws IOException {
        String name = fileName(key);
        // This lookup marks the entry as most recently used.
        if (entries.get(name) == null) return null;
        File file = new File(directory, name);
        if (!file.exists()) {
            // A file deleted outside the cache is dropped from the index, and its size with it.
            size -= entries.remove(name);
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return new Snapshot(read(file));
    }

    public synchronized boolean remove(String key) {
        String name = fileName(key);
        Long old = entries.remove(name);
        if (old == null) return false;
        size -= old;
        // Returns false when the file delete fails, even though the index entry is already gone.
        return new File(directory, name).delete();
    }

    public synchronized long size() {
        return size;
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> iterator = entries.entrySet().iterator();
        // With maxSize 100 and entries A (60, eldest) and B (50), size 110 removes A, leaving 50.
        while (size > maxSize && iterator.hasNext()) {
            Map.Entry<String, Long> eldest = iterator.next();
            new File(directory, eldest.getKey()).delete();
            size -= eldest.getValue();
            iterator.remove();
        }
    }

    /** Keys may hold any characters; file names hold their UTF-8 bytes in hex. */
    private static String fileName(String key) {
        StringBuilder builder = new StringBuilder();
        // "ab" has the UTF-8 bytes 0x61 0x62 and becomes "6162"; a key of n bytes gives a name of
        // 2n characters.
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) builder.append(String.format("%02x", b));
        return builder.toString();
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            while (offset < data.length) {
                int count = in.read(data, offset, data.length - offset);
                // Stops at end of stream, keeping only the bytes actually read.
                if (count < 0) break;
                offset += count;
            }
            return new String(data, 0, offset, StandardCharsets.UTF_8);
        }
    }

    private static void write(File file, String value) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The value of an entry as it was read. */
    public static final class Snapshot {
        private final String value;

        Snapshot(String value) {
            this.value = value;
        }

        public String getString() throws IOException {
            return value;
        }
    }
}
