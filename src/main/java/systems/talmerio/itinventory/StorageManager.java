package systems.talmerio.itinventory;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for app-specific file locations and for copying files and streams.
 */
class StorageManager {

    static boolean remove(File file){
        return file.delete();
    }

    static boolean fileExists(File file){
        return file.exists();
    }

    /*
    returns internal storage for storing a file
    */
    static File getStorage(Context context){
        // get path
        File dir = context.getFilesDir();
        // The mkdirs result is ignored; it returns false when the directory already exists.
        dir.mkdirs();
        return dir;
    }

    /*
    returns external storage
    */
    static File getExternalStorage(Context context){
        // get path
        File dir = context.getExternalFilesDir(null);

        // getExternalFilesDir returns null when shared storage is unavailable, and that null is
        // passed on to callers.
        if(dir != null)
        {
            // mk dirs
            dir.mkdirs();
        }
        return dir;
    }

    /*
    returns the temp image storage location on the device
    */
    static File getTempImageStorage(Context context){
        // With a null directory, new File(null, name) yields a bare relative name.
        return getFileInDir(getExternalStorage(context), "temp.image");
    }

    /*
    returns the trusted cert storage location on the device
    */
    static File getTrustedCertStorage(Context context){
        return getFileInDir(getExternalStorage(context), "trusted.crt");
    }

    /*
    returns a dummy file to enforce directory creation for SSL cert storage
    */
    static File getTrustedCertStorageDummy(Context context){
        File file = getFileInDir(getExternalStorage(context), ".placeholder");
        // intentionally create file on storage
        try
        {
            // The file is created so the directory exists and is listed by the media scanner.
            // createNewFile returns false if the file already exists.
            file.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // show file on device
        scanFile(file, context);
        return file;
    }

    /*
    returns file object for provided directory and filename
    */
    static File getFileInDir(File dir, String f){
        return new File(dir, f);
    }

    static void scanFile(File file, Context context)
    {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /*
    copy file to destination
    */
    static void copy(File src, File dst) throws IOException
    {
        // The nested finally blocks close out before in, and in is still closed if opening dst
        // fails.
        InputStream in = new FileInputStream(src);
        try
        {
            OutputStream out = new FileOutputStream(dst);
            try
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // The loop stops at -1 (end of stream). With a 1024-byte buffer, read never
                // returns 0.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /*
    copy file from inputstream to destination
    */
    static void copyFromInputStream(InputStream src, File dst) throws IOException
    {
        // Takes ownership of src: it is closed even when opening or writing dst fails.
        try
        {
            OutputStream out = new FileOutputStream(dst);
            try
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = src.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            src.close();
        }
    }
}
