/*
 * Holds one process-wide image cache handler backed by a fixed cache file. At construction it
 * loads the cache from that file if it exists, else starts empty. save writes the current cache
 * back, creating the parent directory first.
 */
package com.bratalio.util;

import java.io.File;

public class ImageRepository extends ImageCacheHandler {
    private static final String FILE_NAME = "/data/data/sdm.witches.st/cache/resource_image.cache";
    public static final ImageRepository INSTANCE = new ImageRepository();

    private ImageRepository() {
        super(new File(FILE_NAME).exists()
                ? ImageCache.toImageCache(FILE_NAME)
                : new ImageCache());
    }

    public void save() {
        final File f = new File(FILE_NAME);
        final File parent = f.getParentFile();
        // mkdir creates just one directory level, so the directories above it must already exist.
        if (!parent.isDirectory()) {
            parent.mkdir();
        }
        ImageCache.fromImageCache(FILE_NAME, getImageCache());
    }

}
