package com.rentanix.adlib.b.a.a.a;

import com.rentanix.adlib.b.a.a.b.FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The image loader's files on disk: one file per image URI, named by the FileNameGenerator.
 */
public class DiskCache {
    private final File dir;
    private final FileNameGenerator names;

    public DiskCache(File dir) {
        this(dir, new FileNameGenerator());
    }

    public DiskCache(File dir, FileNameGenerator names) {
        this.dir = dir;
        this.names = names;
    }

    /** The stored file for the URI, or null when none is stored. */
    public File get(String uri) {
        File f = new File(dir, names.generate(uri));
        return f.exists() ? f : null;
    }

    public void save(String uri, byte[] data) {
        try {
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(dir, names.generate(uri)));
            out.write(data);
            out.close();
        } catch (Exception e) {
        }
    }
}
