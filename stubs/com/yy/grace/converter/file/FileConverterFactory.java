package com.yy.grace.converter.file;

import com.yy.grace.Converter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.concurrent.CancellationException;

/**
 * Stand-in for the maker's Grace HTTP library (not served): writes a File body to the request's
 * filePath, telling a {@link FileCallback} the progress; a cancel stops and deletes the file.
 */
public class FileConverterFactory implements Converter.Factory {
    private static final Converter<File> FILE = (request, body, callback) -> {
        File file = new File(request.filePath());
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        FileCallback<File> fileCallback = callback instanceof FileCallback ? (FileCallback<File>) callback : null;
        long total = body.contentLength();
        long current = 0;
        boolean canceled = false;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (fileCallback != null && fileCallback.isCancel()) {
                    canceled = true;
                    break;
                }
                out.write(buffer, 0, n);
                current += n;
                if (fileCallback != null) {
                    fileCallback.onProgress(current, total);
                }
            }
        }
        if (canceled) {
            file.delete();
            throw new CancellationException("download canceled: " + file);
        }
        return file;
    };

    @Override
    public Converter<?> converter(Type type) {
        return type == File.class ? FILE : null;
    }
}
