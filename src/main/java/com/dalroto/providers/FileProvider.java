package com.dalroto.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A very light weight provider for pdf viewers to read files stored in this device's internal storage
 */
public class FileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.dalroto.providers.fileprovider";

    private UriMatcher uriMatcher;

    public FileProvider() {
    }

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "*" matches exactly one path segment, so nested paths fall through to the default
        // branch.
        uriMatcher.addURI(AUTHORITY, "*", 1);
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) { return null; }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) { return 0; }

    /**
     * Opens an existing file that has been stored in this device's internal storage.
     * the source directory is always the same as getContext().getFilesDir()
     * @param uri takes the content uri of the form:
     *            content://com.dalroto.providers.fileprovider/FILEPATH
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = uriMatcher.match(uri);
        switch (match){
            case 1:
                // The desired file name is specified by the last segment of the
                // path
                // E.g. 'content://com.dalroto.providers.fileprovider/Test.pdf'
                // Take this and build the path to the file

                String fileName = uri.getLastPathSegment();
                // Only plain file names inside the files directory are served
                if (fileName == null || fileName.contains(File.separator) || fileName.equals("..")) {
                    // Names containing a separator, or equal to "..", are rejected, so only files
                    // directly inside getFilesDir() are served.
                    throw new FileNotFoundException("Unsupported uri: "
                            + uri.toString());
                }

                String filePath = String.format("%s%s%s",
                        getContext().getFilesDir(), File.separator, fileName);

                File fileLocation = new File(filePath);
                // Files are always opened read-only, whatever mode the caller asks for.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(fileLocation,
                        ParcelFileDescriptor.MODE_READ_ONLY);
                return pfd;
            default:
                throw new FileNotFoundException("Unsupported uri: "
                        + uri.toString());
        }
    }
}
