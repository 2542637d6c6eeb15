/*
 * Static helpers for an Android app's media and storage work: copying files into public storage
 * folders and optionally asking the media scanner to index them, inserting images into MediaStore,
 * asking the user to approve deleting or writing a media item, and simple settings, JSON, Base64
 * and network checks. The only shared state is logLevel. loadLogLevel fills it from the "setting"
 * preferences, and writeLog and clearLog read it, so logging stays off until loadLogLevel has run.
 * Folder-based methods build paths through getOrCreateDir under a public storage directory, and
 * copyFileAndScan hands the byte copy to copyFile. The media request methods turn a path into a
 * MediaStore id through getMediaId before launching the system consent screen.
 */
package app.media;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static members, so no instance is needed; logLevel is the one mutable field and is
 * shared by every caller in the process.
 */
public class MediaFileUtils {
    /**
     * 日志开关，1为控制台日志，2为文件日志，默认不打印
     */
    public static int logLevel;

    /**
     * Returns 1 when the save runs without an exception and -3 when any exception is caught.
     */
    public static int saveImage(Context context, String photoPath, String displayName, String description) {
        try {
            // On API 33 and above the image is inserted through MediaStore into the Pictures
            // folder under displayName, and description is not used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // The insert creates the MediaStore row first and returns its content Uri, and the
                // JPEG bytes are then streamed into that Uri.
                Uri insertUri = context.getContentResolver().insert(external, values);
                if (insertUri != null) {
                    OutputStream os = context.getContentResolver().openOutputStream(insertUri);
                    try {
                        // The whole source file is read into memory at once; a read failure goes
                        // to the outer catch and gives -3.
                        byte[] bytes = Files.readAllBytes(Paths.get(photoPath));
                        os.write(bytes);
                        os.flush();
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                    }
                }
            } else {
                // Below API 33 the platform inserts the file itself, with displayName as the
                // title, and the Uri string it returns is not used.
                MediaStore.Images.Media.insertImage(context.getContentResolver(), photoPath, displayName, description);
            }
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }
    }

    /**
     * 存储文件，按需扫描相册
     *
     * @param type      公共目录类型
     * @param oriPath   原始路径
     * @param targetDir 文件所在文件夹名
     * @param subDir    子文件夹名，可为空
     * @param fileName  文件名
     */
    public static String copyFileAndScan(Context context, String type, String oriPath, String targetDir, String subDir, String fileName, boolean shouldScan) {
        // subDir is not checked here, and it must not be null because isEmpty is called on it.
        if (oriPath == null || oriPath.isEmpty() || fileName == null || fileName.isEmpty() || targetDir == null || targetDir.isEmpty()) {
            return null;
        }
        File sourceFile = new File(oriPath);
        if (!sourceFile.exists()) {
            return null;
        }
        // getOrCreateDir only logs when it cannot create the folder, so a missing folder shows up
        // later as a failed copy and a null result.
        File newDir = getOrCreateDir(targetDir, type);
        // An empty subDir keeps the file directly in targetDir. Otherwise it goes one level
        // deeper, in targetDir/subDir.
        if (!subDir.isEmpty()) {
            // targetDir is created on the line above before targetDir/subDir, because
            // getOrCreateDir uses mkdir and makes only one level at a time.
            newDir = getOrCreateDir(targetDir + File.separator + subDir, type);
        }
        // Example: type "Pictures", targetDir "MyApp", subDir "thumbs" and fileName "a.jpg" give
        // the public Pictures folder plus MyApp/thumbs/a.jpg.
        File newFile = new File(newDir.getAbsolutePath(), fileName);
        String newPath = newFile.getAbsolutePath();
        boolean res = copyFile(sourceFile.getAbsolutePath(), newPath);
        if (res) {
            if (shouldScan) {
                // The scan broadcast asks the media scanner to index the new file so that gallery
                // apps can list it; it is sent only after a successful copy.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.parse("file://" + newPath);
                scanIntent.setData(contentUri);
                context.sendBroadcast(scanIntent);
            }
            return newPath;
        } else {
            return null;
        }
    }

    /**
     * commit writes synchronously, so the value is on disk when the call returns; a null
     * preferences object makes the call do nothing.
     */
    public static void saveIntSetting(SharedPreferences preferences, String name, int value) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(name, value);
            editor.commit();
        }
    }

    public static void saveStringSetting(SharedPreferences preferences, String name, String value) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(name, value);
            editor.commit();
        }
    }

    /**
     * 请求应用对媒体文件的删除权限
     */
    public static int requestMediaDelete(Context context, String path, int reqCode) {
        // Returns 0 below API 30 or when the intent cannot be sent, and 1 once the consent screen
        // is launched; the user's choice arrives later in the Activity's result callback under
        // reqCode.
        int resultCode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ContentResolver resolver = context.getContentResolver();
            String absolutePath = new File(path).getAbsolutePath();
            // The MediaStore id is found by matching the absolute path against the DATA column.
            long id = getMediaId(absolutePath, context);
            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external"), id);
            ArrayList<Uri> list = new ArrayList<>();
            list.add(deleteUri);
            // createDeleteRequest wraps the system consent screen in a PendingIntent, and context
            // must be an Activity because it is cast to start that screen.
            PendingIntent pi = MediaStore.createDeleteRequest(resolver, list);
            try {
                ((Activity) context).startIntentSenderForResult(pi.getIntentSender(), reqCode, null, 0, 0, 0);
                resultCode = 1;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        return resultCode;
    }

    /**
     * 请求应用对媒体文件的写入权限
     */
    public static int requestMediaWrite(Context context, String path, int reqCode) {
        // Same flow as requestMediaDelete, but the consent screen grants write access to the item
        // instead of deleting it.
        int resultCode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ContentResolver resolver = context.getContentResolver();
            String absolutePath = new File(path).getAbsolutePath();
            long id = getMediaId(absolutePath, context);
            Uri writeUri = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external"), id);
            ArrayList<Uri> list = new ArrayList<>();
            list.add(writeUri);
            // createWriteRequest builds the PendingIntent for the write-consent screen for the
            // single Uri in the list.
            PendingIntent pi = MediaStore.createWriteRequest(resolver, list);
            try {
                ((Activity) context).startIntentSenderForResult(pi.getIntentSender(), reqCode, null, 0, 0, 0);
                resultCode = 1;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        return resultCode;
    }

    /**
     * logLevel is a bit mask: bit 1 sends the line to the console and bit 2 appends it to
     * log/app.log in the app's external files folder; for example 3 does both and 0 does nothing.
     */
    public static void writeLog(Context context, String log) {
        if ((logLevel & 1) > 0) {
            Log.w("GSDKs", log);
        }
        if ((logLevel & 2) == 0) {
            return;
        }
        File logDir = context.getExternalFilesDir("log");
        if (logDir != null && !logDir.exists() && !logDir.mkdir()) {
            return;
        }
        File file = new File(logDir, "app.log");
        try {
            // A failed createNewFile returns early, but an IOException here is only printed and
            // the write below is still tried.
            if (!file.exists() && !file.createNewFile()) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Each line is prefixed with month, day and time to the millisecond, formatted with
            // the user's first locale.
            String now = new SimpleDateFormat("[MM-dd HH:mm:ss.SSS]", getDefaultLocale()).format(new Date());
            // Append mode keeps earlier lines, and closing the BufferedWriter in
            // try-with-resources also closes this FileWriter.
            FileWriter fileWriter = new FileWriter(file, true);
            try (BufferedWriter bw = new BufferedWriter(fileWriter)) {
                bw.append(now + log);
                bw.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always writes to the console under the same tag, whatever logLevel holds.
     */
    public static void logWarning(String warning) {
        Log.w("GSDKs", warning);
    }

    public static void logException(String warning, Throwable e) {
        Log.w("GSDKs", warning, e);
    }

    /**
     * A null input returns an empty string. The decoded bytes are turned into text with the
     * platform default charset. Input that is not Base64 returns an empty string.
     */
    public static String base64Decode(String input) {
        if (input == null) {
            return "";
        }
        try {
            return new String(android.util.Base64.decode(input.getBytes("UTF-8"), android.util.Base64.DEFAULT));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean hasPermission(Context context, String permission) {
        // True only when the permission is granted to this app at the time of the call.
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the folder already exists or is created now, and false when it is missing
     * and create is false or mkdir fails; only one level is created.
     */
    public static boolean checkPublicDir(String dir, boolean create) {
        File publicDir = Environment.getExternalStoragePublicDirectory(dir);
        if (!publicDir.exists()) {
            if (create) {
                boolean result = publicDir.mkdir();
                if (!result) {
                    logWarning("checkPubDir mkdir failed:" + publicDir.getAbsolutePath());
                }
                return result;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Follows the same logLevel checks as writeLog, but opens the file without append so it is
     * emptied and left with one timestamped line.
     */
    public static void clearLog(Context context) {
        if ((logLevel & 1) > 0) {
            Log.w("GSDKs", "清空日志");
        }
        if ((logLevel & 2) == 0) {
            return;
        }
        File logDir = context.getExternalFilesDir("log");
        if (logDir != null && !logDir.exists() && !logDir.mkdir()) {
            return;
        }
        File file = new File(logDir, "app.log");
        try {
            if (!file.exists() && !file.createNewFile()) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            String now = new SimpleDateFormat("[MM-dd HH:mm:ss.SSS]", getDefaultLocale()).format(new Date());
            FileWriter fileWriter = new FileWriter(file, false);
            try (BufferedWriter bw = new BufferedWriter(fileWriter)) {
                bw.append(now + "清空日志");
                bw.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for the token written between two pipe characters, optionally followed by digits: in
     * "|ab|cd12|", "cd" matches through "|cd12|", while "c" does not match.
     */
    public static boolean containsToken(String src, String token) {
        if (src.isEmpty() || token.isEmpty()) {
            return false;
        }
        try {
            // token is placed into the pattern unquoted, so regex characters in it act as regex; a
            // pattern that cannot be compiled is caught and gives false.
            return Pattern.compile("\\|" + token + "\\d*\\|").matcher(src).find();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Overwrites dest and returns true only after the whole source has been copied; a missing
     * source or any exception gives false.
     */
    public static boolean copyFile(String src, String dest) {
        boolean result = false;
        try {
            File file = new File(src);
            if (file.exists()) {
                try (InputStream is = new FileInputStream(src);
                     FileOutputStream fos = new FileOutputStream(dest)) {
                    // Copies in 1024-byte chunks, writing only the count that read returns, until
                    // read reports -1 at end of file.
                    byte[] buffer = new byte[1024];
                    int byteReads = 0;
                    while ((byteReads = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteReads);
                    }
                }
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Opening the file in "w" mode through the resolver truncates it to zero length, and the
     * descriptor is closed at once; returns 1 when this succeeds and 0 when the file is missing or
     * an exception occurs.
     */
    public static int truncateFile(Context context, String filename) {
        int retVal = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            File file = new File(filename);
            if (file.exists()) {
                ParcelFileDescriptor descriptor = resolver.openFileDescriptor(Uri.fromFile(file), "w");
                descriptor.close();
                retVal = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns the DATA column of the first row of the query, or null when there is none.
     */
    public static String getFilePathFromUri(Uri uri, ContentResolver resolver) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = resolver.query(uri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        int columnIndex = cursor.getColumnIndex(proj[0]);
        // getColumnIndex gives -1 when the column is absent, so both an empty result and a missing
        // column lead to null.
        String filePath = (cursor.moveToFirst() && columnIndex > -1) ? cursor.getString(columnIndex) : null;
        cursor.close();
        return filePath;
    }

    /**
     * Queries the Files collection on the external volume for rows whose DATA equals path; when
     * several rows match the last one wins, and 0 comes back when none match or the query returns
     * no cursor.
     */
    private static long getMediaId(String path, Context context) {
        ContentResolver resolver = context.getContentResolver();
        String volumeName = "external";
        String selection = MediaStore.Files.FileColumns.DATA + "=?";
        String[] selectionArgs = new String[] { path };
        Cursor mediaCursor = resolver.query(MediaStore.Files.getContentUri(volumeName), new String[] { MediaStore.Files.FileColumns._ID }, selection, selectionArgs, null);
        long id = 0;
        if (mediaCursor != null) {
            while (mediaCursor.moveToNext()) {
                // The _ID value is read as text and parsed into a long.
                id = Long.parseLong(mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Files.FileColumns._ID)));
            }
            mediaCursor.close();
        }
        return id;
    }

    /**
     * Used for log timestamps; it takes the first entry of the user's locale list.
     */
    public static Locale getDefaultLocale() {
        return LocaleList.getDefault().get(0);
    }

    /**
     * A null preferences object, as getSettingsPrefs gives for a null context, yields defValue.
     */
    public static int getIntSetting(SharedPreferences preferences, String name, int defValue) {
        return (preferences != null ? preferences.getInt(name, defValue) : defValue);
    }

    public static String getStringSetting(SharedPreferences preferences, String name, String defValue) {
        return (preferences != null ? preferences.getString(name, defValue) : defValue);
    }

    public static SharedPreferences getSettingsPrefs(Context context) {
        // Mode 0 is private to this app; loadLogLevel and needsCleanup both read from this
        // "setting" file.
        return (context != null ? context.getSharedPreferences("setting", 0) : null);
    }

    /**
     * Reads the file line by line with the default charset and adds "\n" after every line,
     * including the last; a missing folder or file, or a read error, gives an empty or partial
     * string.
     */
    public static String readExternalFile(Context context, String type, String name) {
        File dir = context.getExternalFilesDir(type);
        StringBuilder builder = new StringBuilder();
        if (dir != null && dir.isDirectory()) {
            File file = new File(dir, name);
            if (file.isFile()) {
                try {
                    InputStream inputStream = new FileInputStream(file);
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String temp;
                    while ((temp = bufferedReader.readLine()) != null) {
                        builder.append(temp).append("\n");
                    }
                    inputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    public static String getJsonField(String json, String name) {
        String target = "";
        try {
            // Invalid JSON, JSON that is not an object, or a missing field, leaves the result as an
            // empty string.
            Object raw = new JSONTokener(json).nextValue();
            // A top-level array or plain value fails this cast, and the ClassCastException is
            // caught so the result stays empty.
            JSONObject obj = (JSONObject)raw;
            if (obj != null && obj.has(name)) {
                // getString also turns non-string values into text, so {"n":5} gives "5".
                target = obj.getString(name);
            }
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
        }
        return target;
    }

    /**
     * Checking also creates the target directories as a side effect, through getOrCreateDir. As
     * with copying, subDir must not be null.
     */
    public static boolean fileExists(Context context, String type, String targetDir, String subDir, String fileName) {
        boolean fileExisted = false;
        if (fileName != null && !fileName.isEmpty() && targetDir != null && !targetDir.isEmpty()) {
            File newDir = getOrCreateDir(targetDir, type);
            if (!subDir.isEmpty()) {
                newDir = getOrCreateDir(targetDir + File.separator + subDir, type);
            }
            // Uses the same folder layout as copyFileAndScan, so a file copied there is found here
            // with the same arguments.
            File newFile = new File(newDir.getAbsolutePath(), fileName);
            fileExisted = newFile.exists();
        }
        return fileExisted;
    }

    /**
     * Returns the File even when mkdir fails; mkdir creates only the last path part, so the parent
     * must already exist.
     */
    public static File getOrCreateDir(String dir, String type) {
        // Directory under the given public storage directory, created if missing.
        File file = new File(Environment.getExternalStoragePublicDirectory(type), dir);
        if (!file.exists() && !file.mkdir()) {
            logWarning("hintDir failed:" + file.getAbsolutePath());
        }
        return file;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        //noinspection deprecation
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is not reported as available.
        return networkInfo != null && networkInfo.isAvailable();
    }

    public static void loadLogLevel(Context context) {
        // Reads key "log" with default 0, which turns logging off; call it before writeLog or
        // clearLog to switch logging on.
        logLevel = getIntSetting(getSettingsPrefs(context), "log", 0);
    }

    /**
     * Returns a random UUID in its 36-character hyphenated text form, or an empty string when an
     * exception is caught.
     */
    public static String generateUuid() {
        String text = "";
        try {
            UUID guid = UUID.randomUUID();
            text = guid.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * 临时授予读取权限，以外部应用打开文件
     */
    public static int openFileWithApp(Context context, String fullDir, String format) {
        // Returns -1 for empty arguments or a missing file, 1 when an app is started, -2 when no
        // app handles the type and -3 for other start failures.
        if (fullDir == null || fullDir.isEmpty() || format == null || format.isEmpty()) {
            return -1;
        }
        File file = new File(fullDir);
        if (!file.exists()) {
            return -1;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String pn = context.getApplicationContext().getPackageName();
        // The flag lets the receiving app read the content Uri without holding storage permission
        // itself.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus ".app.fileprovider" and must match a FileProvider
        // declared for the app; this call sits outside the try, so its exceptions reach the
        // caller.
        Uri fileUri = FileProvider.getUriForFile(context, pn + ".app.fileprovider", file);
        // format is the MIME type the target app matches on, such as "application/pdf".
        intent.setDataAndType(fileUri, format);
        try {
            context.startActivity(intent);
            return 1;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -3;
    }

    public static int randomInRange(int min, int max) {
        // The current time in milliseconds modulo the range width, shifted by min: at 1000007 ms
        // with min 5 and max 10, 1000007 % 5 = 2, giving 7; the result is below max when max is
        // greater than min.
        return (int)(System.currentTimeMillis() % (max - min) + min);
    }

    /**
     * True when the "ads" setting names an existing folder, whose ad media folders are then
     * cleared.
     */
    public static boolean needsCleanup(Context context) {
        // The "ads" setting holds a folder path, and an empty value means there is nothing to
        // clean.
        String dir = getStringSetting(getSettingsPrefs(context), "ads", "");
        return !dir.isEmpty() && new File(dir).isDirectory();
    }

    /**
     * Deletes the files inside dir/name. An empty dir or a missing folder is left alone.
     */
    public static void cleanDir(String dir, String name) {
        if (dir == null || dir.isEmpty()) {
            return;
        }
        // listFiles gives null when dir/name is not a folder or cannot be read, and that ends the
        // call.
        File[] files = new File(dir, name).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Only regular files directly inside are deleted; subfolders and their contents stay,
            // and failed deletes are ignored.
            if (f.isFile()) {
                f.delete();
            }
        }
    }

    public static void requestStoragePermission(Context context, String permission) {
        // The request code is always 0, the answer arrives in the Activity's permission result
        // callback, and context must be an Activity because of the cast.
        final String[] permissions = new String[]{permission};
        ((Activity)context).requestPermissions(permissions, 0);
    }
}
