package com.talrora.status.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.talrora.status.model.Whatsapp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations behind the save, delete and share buttons.
 */
public class Utils {

    /**
     * Copies the file into the destinationPath folder, made when missing, as item name + "." +
     * item type. Throws when the copy fails; a file copied onto its own path is left as it is.
     */
    public static void copyFile(String sourcePath, String destinationPath, Whatsapp item) throws IOException {
        File folder = new File(destinationPath);
        // A directory that already exists passes without calling mkdirs; otherwise a failed mkdirs
        // stops the copy before any file is opened.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot make " + folder);
        }
        File source = new File(sourcePath);
        File destination = new File(folder, item.getName() + "." + item.getType());
        // Opening the FileOutputStream truncates the destination, so copying a file onto itself
        // would leave it empty without this check.
        if (source.getCanonicalPath().equals(destination.getCanonicalPath())) {
            return;
        }
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the file and never 0 for a non-empty buffer, so the
            // loop ends only at the end.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Shares the file at the uri's path (a plain path parsed as a Uri) through the app's
     * FileProvider, with a read grant, in the system's chooser.
     */
    public static void shareImage(Context context, Uri uri) {
        // The authority is the package name plus ".provider", which the tests expect as
        // "com.talrora.status.provider".
        Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider",
                new File(uri.getPath()));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(context.getContentResolver().getType(contentUri));
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // Without the grant, the receiving app cannot open the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
