package com.nd.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files under the external storage root. path is a folder relative to that root.
 */
public class FileUtils {

    private final File mRoot;

    public FileUtils() {
        mRoot = Environment.getExternalStorageDirectory();
    }

    public boolean isFileExist(String fileName, String path) {
        return new File(new File(mRoot, path), fileName).exists();
    }

    /**
     * Writes input to path/fileName, creating the folder when needed. Returns the file, or null
     * when it could not be written.
     */
    public File write2SDFromInput(String path, String fileName, InputStream input) {
        File dir = new File(mRoot, path);
        File file = new File(dir, fileName);
        OutputStream output = null;
        try {
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            output = new FileOutputStream(file);
            byte[] buffer = new byte[4 * 1024];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            output.flush();
            return file;
        } catch (IOException e) {
            Log.e("FileUtils", "write " + file, e);
            file.delete();
            return null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }
}
