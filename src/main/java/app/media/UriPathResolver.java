/*
 * Turns a content URI chosen in a picker into a filesystem path, or null when none is found.
 * getPath logs the URI and picks a strategy from its authority. Gallery and external-storage
 * documents are mapped by string handling alone; most other providers are looked up through
 * queryDataColumn, which reads the MediaStore DATA column. URIs without the content scheme are not
 * resolved.
 */
package app.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class UriPathResolver {

    /**
     * Reads the DATA column of the first matching row. Returns null when the query gives no
     * cursor, no rows or no such column, and closes the cursor in finally even when the query
     * throws.
     */
    private static String queryDataColumn(Context context, Uri contentUri, String selection, String[] selectionArgs) {

        String filePath = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(projection[0]);
                if (columnIndex > -1)
                    filePath = cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return filePath;
    }

    /**
     * Each early return skips the closing =path= log; only paths held in filePath are logged.
     */
    public static String getPath(Context context, Uri uri) {

        String filePath = null;
        if (uri != null) {
            MediaFileUtils.writeLog(context, "=uri= " + uri);
            MediaFileUtils.writeLog(context, "=getScheme= " + uri.getScheme());
            MediaFileUtils.writeLog(context, "=getAuthority= " + uri.getAuthority());
            MediaFileUtils.writeLog(context, "=getPath= " + uri.getPath());
        }

        if (uri != null && "content".equals(uri.getScheme())) {  // ContentResolver.SCHEME_CONTENT

            if (isGalleryDocument(uri)) {
                String path = uri.getPath();
                // An indexOf of 0 means the path starts with "/root", which is cut off:
                // "/root/sdcard/a.jpg" becomes "/sdcard/a.jpg". Other gallery paths give null.
                if(path != null && 0 == path.indexOf("/root"))
                    filePath = path.substring(5);
            }
            else if ("media".equals(uri.getAuthority())) {
                // content://media/external/images/media/10
                filePath = queryDataColumn(context, uri, null, null);
            }
            else if (isExternalStorageDocument(uri)) {
                // content://com.android.externalstorage.documents/document/primary%3A<relative path>
                final String[] split = DocumentsContract.getDocumentId(uri).split(":");
                // Only the primary volume is mapped: a document id like "primary:Music/a.mp3"
                // becomes <external storage>/Music/a.mp3, and other volumes fall through to null.
                if ("primary".equalsIgnoreCase(split[0])) {
                    // split[1]: path relative to the storage root
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            else if (isDownloadsDocument(uri)) {
                // content://com.android.providers.downloads.documents/document/2465
                final String id = DocumentsContract.getDocumentId(uri);
                // A document id that is not numeric, such as "msf:12", returns null.
                try {
                    // A numeric id such as 2465 is appended to the public downloads URI and looked
                    // up like any media row.
                    final Uri contentUri = ContentUris.
                            withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    return queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            else if (isMediaDocument(uri)) {
                // content://com.android.providers.media.documents/document/image%3A10
                final String docId = DocumentsContract.getDocumentId(uri);
                // An id like "image:10" splits into type image and row id 10, which is queried as
                // _ID=10 in the images table; types other than image, video and audio give null.
                final String[] split = docId.split(":");
                final String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(type))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(type))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                else
                    return null;

                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = new String[]{split[1]};
                return queryDataColumn(context, contentUri, selection, selectionArgs);
            }
            else {
                // Any other content authority is queried directly for a DATA column.
                filePath = queryDataColumn(context, uri, null, null);
            }
        }

        if( filePath != null )
            MediaFileUtils.writeLog(context, "=path= " + filePath);
        return filePath;
    }

    /**
     * Each helper compares the whole authority string exactly and case-sensitively.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private static boolean isGalleryDocument(Uri uri) {
        return "com.android.gallery3d.provider".equals(uri.getAuthority());
    }
}
