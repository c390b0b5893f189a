package com.elrorio.framework.util;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /** Size of the file in bytes; 0 if the path is null or no such file exists. */
    public static long getFileLength(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        return file.isFile() ? file.length() : 0;
    }
}
