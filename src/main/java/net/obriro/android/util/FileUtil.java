package net.obriro.android.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * File helpers: recursive delete, directory listing and download to a file.
 */
public final class FileUtil {

    private FileUtil() {}

    /**
     * Deletes the file, or the directory with everything in it. Returns true when nothing is left.
     */
    public static final boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * Adds the files found in directory to result: directories themselves only with
     * includeDirectories, and the contents of subdirectories only with recursive.
     */
    public static final void listFilesInDirectory(List<File> result, File directory, boolean includeDirectories, boolean recursive) {
        File[] children = (directory != null) ? directory.listFiles() : null;
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (includeDirectories) {
                    result.add(child);
                }
                if (recursive) {
                    listFilesInDirectory(result, child, includeDirectories, true);
                }
            } else {
                result.add(child);
            }
        }
    }

    /**
     * Writes the body of a GET of url to file, reading through buffer. Any status but 200 throws,
     * so the caller can retry the download.
     */
    public static final void download(String url, File file, byte[] buffer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.format("Download of %1$s failed with HTTP %2$d", url, code));
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
