// Stand-in for the libpag renderer's PAGFile (org.libpag), written for this project: plain, no
// rendering (the real one needs its native library). Load reads the asset, returns null when it is
// missing, and keeps its path.
package org.libpag;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class PAGFile {
    private final String path;

    private PAGFile(String path) {
        this.path = path;
    }

    public static PAGFile Load(AssetManager manager, String path) {
        try (InputStream in = manager.open(path)) {
            byte[] buffer = new byte[8192];
            while (in.read(buffer) != -1) {
                // read the whole asset
            }
            return new PAGFile(path);
        } catch (IOException e) {
            return null;
        }
    }

    public String path() {
        return path;
    }
}
