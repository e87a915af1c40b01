package com.dorvero.android.ads.util;

public final class FilenameUtils {

    /** The file name of a path or URL without its folders and its extension. */
    public static String getBaseName(String path) {
        // Either slash counts as a separator, so "a/b\\c.tar.gz" gives "c.tar". Only the last
        // extension is removed.
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private FilenameUtils() {
    }
}
