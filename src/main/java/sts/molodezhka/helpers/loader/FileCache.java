package sts.molodezhka.helpers.loader;

import android.content.Context;

import java.io.File;

/**
 * One file per URL in the app's cache dir. The constructor runs in MolodezhkaApplication.init,
 * before MolodezhkaApplication.context is set, so it must not use Utils or LoggerUtil.
 */
public class FileCache {

    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    /**
     * The name depends only on the URL. The file may not exist yet.
     */
    public File getFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            f.delete();
        }
    }
}
