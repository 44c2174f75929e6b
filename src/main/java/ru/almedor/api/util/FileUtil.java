/*
 * Reads a whole file at the given path into a String by handing its stream to
 * StringUtil.convertStreamToString; a missing file throws before any stream exists.
 */
package ru.almedor.api.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class FileUtil {

    public static String getStringFromFile(String path) throws IOException {
        File file = new File(path);
        FileInputStream stream = new FileInputStream(file);

        // Closed also when reading fails.
        try {
            return StringUtil.convertStreamToString(stream);
        } finally {
            stream.close();
        }
    }

}
