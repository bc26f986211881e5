// Stand-in for Firebase Storage's StorageReference: a path under the bucket. Uploads PUT the bytes,
// on a background thread, to https://firebasestorage.googleapis.com/<path> (the stub server), and
// the download URL is that same https URL. Task listeners run on the main looper.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class StorageReference {
    static final String HOST = "https://firebasestorage.googleapis.com";
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder b = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (b.length() > 0) b.append('/');
            b.append(segment);
        }
        return new StorageReference(b.toString());
    }

    public UploadTask putBytes(final byte[] bytes) {
        final UploadTask task = new UploadTask();
        start(new Runnable() {
            @Override
            public void run() {
                upload(task, bytes);
            }
        });
        return task;
    }

    public UploadTask putFile(final Uri uri) {
        final UploadTask task = new UploadTask();
        start(new Runnable() {
            @Override
            public void run() {
                byte[] bytes;
                try {
                    bytes = read(uri);
                } catch (Exception e) {
                    task.source.setException(e);
                    return;
                }
                upload(task, bytes);
            }
        });
        return task;
    }

    /**
     * The task is already complete with the URL, even for an object never uploaded, whereas
     * Firebase asks the server for the URL and fails for a missing object.
     */
    public Task<Uri> getDownloadUrl() {
        return Tasks.forResult(Uri.parse(url()));
    }

    private String url() {
        StringBuilder b = new StringBuilder(HOST);
        for (String segment : path.split("/")) {
            b.append('/').append(Uri.encode(segment));
        }
        return b.toString();
    }

    private static void start(Runnable work) {
        Thread thread = new Thread(work, "storage-upload");
        thread.setDaemon(true);
        thread.start();
    }

    private void upload(UploadTask task, byte[] bytes) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url()).openConnection();
            try {
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                String type = URLConnection.guessContentTypeFromName(path);
                connection.setRequestProperty("Content-Type", type != null ? type : "application/octet-stream");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("Upload of " + path + " failed: HTTP " + code);
                }
            } finally {
                connection.disconnect();
            }
            task.source.setResult(new UploadTask.TaskSnapshot());
        } catch (Exception e) {
            task.source.setException(e);
        }
    }

    // file:// Uris (or bare paths) are read from disk; content:// Uris through the app's resolver.
    private static byte[] read(Uri uri) throws Exception {
        InputStream in;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            in = new FileInputStream(uri.getPath());
        } else {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            in = app.getContentResolver().openInputStream(uri);
            if (in == null) throw new IOException("Cannot open " + uri);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
