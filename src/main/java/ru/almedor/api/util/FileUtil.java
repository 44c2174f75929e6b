package ru.almedor.api.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class FileUtil {

    /**
     * Reads the whole file at path into one string; a missing file throws FileNotFoundException.
     */
    public static String getStringFromFile(String path) throws IOException {
        File firmwareFile = new File(path);
        FileInputStream firmwareStream = new FileInputStream(firmwareFile);

        // Closed also when reading fails.
        try {
            String f = StringUtil.convertStreamToString(firmwareStream);
            return f;
        } finally {
            firmwareStream.close();
        }
    }

}
