/*
 * Dispatches string-keyed commands to Android services and to MediaFileUtils, SoundPlayer and
 * UriPathResolver. handleCommand answers with an int and queryString with a string. Most commands
 * take their arguments as a JSON object in the data or param string, and fall back to empty
 * defaults when parsing fails. Picker commands only start an activity on the handler's thread; the
 * chosen item comes back later through onActivityResult, which matches the request code and
 * reports a file path with sendEvent. pick_album stores its argument in pendingExtra so the later
 * result can carry it back.
 */
package app.media;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CommandBridge extends BaseBridge {
    /**
     * Request codes passed to startActivityForResult or to MediaFileUtils. onActivityResult uses
     * the first three as switch case labels, so they must stay distinct and final with constant
     * initializers to remain legal case constants.
     */
    public final int requestPickAudio = 1351;
    public final int requestPickAlbum = 1352;
    public final int requestGetContent = 1353;
    public final int requestUriWrite = 1355;
    public final int requestUriDelete = 1356;

    /**
     * Argument of the latest pick_album command, sent back with the picked path when non-empty. It
     * starts empty, so a plain pick returns only the path, and a later pick_album overwrites it.
     */
    protected String pendingExtra;

    public CommandBridge(Context c, Handler h, Finisher f) {
        super(c, h, f);
        pendingExtra = "";
    }

    /**
     * Returns defReturnVal for unknown keys and for commands that only cause a side effect;
     * commands with a result return it directly. Keys are compared whole, so case and spacing must
     * match exactly.
     */
    public int handleCommand(String cmdKey, final int defReturnVal, final String data) {
        int processed = defReturnVal;
        if( cmdKey.compareTo("exit_app") == 0 )
            return exitApp(data);
        else if( cmdKey.compareTo("get_version_number") == 0 ) {
            PackageInfo pi = getPackageInfo();
            // versionCode is the integer build number; when package info can't be read, the caller
            // gets defReturnVal.
            processed = (pi != null) ? pi.versionCode : defReturnVal;
        }
        else if( cmdKey.compareTo("get_api") == 0 ) {
            processed = Build.VERSION.SDK_INT;
        }
        else if( cmdKey.compareTo("set_ad_type") == 0 ) {
            MediaFileUtils.saveStringSetting(MediaFileUtils.getSettingsPrefs(context), "ad_type", data);
        }
        else if( cmdKey.compareTo("set_ad_param") == 0 ) {
            MediaFileUtils.saveStringSetting(MediaFileUtils.getSettingsPrefs(context), "ad_param", data);
        }
        else if( cmdKey.compareTo("set_config") == 0 ) {
            // data is expected like {"key":"k","val":"v"}. If parsing or either lookup fails, the
            // key or value stays empty and nothing is saved, so an empty value can't be written
            // through this command.
            String k = "", v = "";
            try {
                JSONTokener jsonParser = new JSONTokener(data);
                JSONObject cmd = (JSONObject) jsonParser.nextValue();
                k = cmd.getString("key");
                v = cmd.getString("val");
            } catch (JSONException e) {
                MediaFileUtils.logException("set_config", e);
            }
            if( !k.isEmpty() && !v.isEmpty()) {
                MediaFileUtils.saveStringSetting(MediaFileUtils.getSettingsPrefs(context), k, v);
            }
        }
        else if( cmdKey.compareTo("get_config") == 0 ) {
            String v = MediaFileUtils.getStringSetting(MediaFileUtils.getSettingsPrefs(context), data, "");
            try {
                // Only integer settings are reported: a stored "42" returns 42, an empty or
                // missing setting returns defReturnVal, and "abc" fails parsing, is logged and
                // also leaves defReturnVal.
                processed = v.isEmpty() ? defReturnVal : Integer.parseInt(v);
            } catch(NumberFormatException e) {
                MediaFileUtils.logException("get_config", e);
            }
        }
        else if( cmdKey.compareTo("check_pub_dir") == 0 ) {
            String p = "";
            boolean create = false;
            // Keys are read in order, so a missing "mkdir" leaves create false while p keeps its
            // parsed value; on any failure the check still runs with whatever was read, and true
            // maps to 1.
            try {
                JSONTokener jsonParser = new JSONTokener(data);
                JSONObject pi = (JSONObject) jsonParser.nextValue();
                p = pi.getString("pub");
                create = pi.getBoolean("mkdir");
            } catch (JSONException e) {
                MediaFileUtils.logException("check_pub_dir", e);
            }

            return MediaFileUtils.checkPublicDir(p, create) ? 1 : 0;
        }
        else if( cmdKey.compareTo("play_media") == 0 ) {
            String n = "";
            String t = "";
            try {
                JSONTokener jsonParser = new JSONTokener(data);
                JSONObject pi = (JSONObject) jsonParser.nextValue();
                n = pi.getString("path");
                t = pi.getString("filter");
            } catch (JSONException e) {
                MediaFileUtils.logException("play_media", e);
            }

            // Returns openFileWithApp's own result, with an empty path or filter if the JSON could
            // not be read.
            return MediaFileUtils.openFileWithApp(context, n, t);
        }
        else if( cmdKey.compareTo("has_media") == 0 ) {
            String m = "";
            String s = "";
            String n = "";
            String p = "";

            // As with the other JSON commands, a missing key stops the reads there: it and every
            // key after it stay empty, while earlier ones keep their values.
            try {
                JSONTokener jsonParser = new JSONTokener(data);
                JSONObject pi = (JSONObject) jsonParser.nextValue();
                m = pi.getString("main");
                s = pi.getString("sub");
                n = pi.getString("fname");
                p = pi.getString("pub");
            } catch (JSONException e) {
                MediaFileUtils.logException("has_media", e);
            }

            return MediaFileUtils.fileExists(context, p, m, s, n) ? 1 : 0;
        }
        else if( cmdKey.compareTo("save_media") == 0 ) {
            String p = "";
            String in = "";
            String m = "";
            String s = "";
            String n = "";
            boolean scan = false;

            try {
                JSONTokener jsonParser = new JSONTokener(data);
                JSONObject pi = (JSONObject) jsonParser.nextValue();
                in = pi.getString("path");
                m = pi.getString("main");
                s = pi.getString("sub");
                n = pi.getString("fname");
                p = pi.getString("pub");
                // scan is optional and defaults to false; the other five keys are required for a
                // full parse.
                if( pi.has("scan") )
                    scan = pi.getBoolean("scan");
            } catch (JSONException e) {
                MediaFileUtils.logException("save_media", e);
            }

            // Success means copyFileAndScan returned a non-null result.
            return (MediaFileUtils.copyFileAndScan(context, p, in, m, s, n, scan) != null) ? 1 : 0;
        }
        else if( cmdKey.compareTo("insert_album") == 0 ) {
            String in = "";
            String n = "";
            String d = "";

            try {
                JSONTokener jsonParser = new JSONTokener(data);
                JSONObject pi = (JSONObject) jsonParser.nextValue();
                in = pi.getString("path");
                n = pi.getString("fname");
                // desc arrives Base64-encoded and is decoded before use; the command returns
                // saveImage's own int.
                d = MediaFileUtils.base64Decode(pi.getString("desc"));
            } catch (JSONException e) {
                MediaFileUtils.logException("insert_album", e);
            }

            return MediaFileUtils.saveImage(context, in, n, d);
        }
        else if( cmdKey.compareTo("check_permission") == 0 ) {
            // data names the permission to check.
            return MediaFileUtils.hasPermission(context, data) ? 1 : 0;
        }
        else if( cmdKey.compareTo("request_permission") == 0 ) {
            // Only starts the request and returns defReturnVal; no grant result reaches this
            // method.
            MediaFileUtils.requestStoragePermission(context, data);
        }
        else if( cmdKey.compareTo("is_network_enable") == 0 ) {
            return MediaFileUtils.isNetworkAvailable(context)? 1 : 0;
        }
        else if( cmdKey.compareTo("pick_audio") == 0 ) {
            // The picker is posted to the handler and the command returns defReturnVal at once;
            // the chosen file arrives later as resp_pick_audio. context must be an Activity, as
            // the cast requires.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    ((Activity) context).startActivityForResult(intent, requestPickAudio);
                }
            });
        }
        else if( cmdKey.compareTo("pick_album") == 0 ) {
            // Saved before posting so it is in place when the result comes back.
            pendingExtra = data;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    ((Activity) context).startActivityForResult(intent, requestPickAlbum);
                }
            });
        }
        else if( cmdKey.compareTo("get_content") == 0 ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType(data);
                    ((Activity) context).startActivityForResult(intent, requestGetContent);
                }
            });
        }
        else if( cmdKey.compareTo("pre_load_sound") == 0 ) {
            // Expects e.g. {"max":4,"items":["click","win"]}: max is the SoundPool stream limit,
            // and each item is an asset name that SoundPlayer turns into Sounds/<name>.wav. This
            // bridge receives the load progress events.
            try {
                JSONTokener jsonParser = new JSONTokener(data);
                JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
                int streams = jsonObj.getInt("max");
                JSONArray files = jsonObj.getJSONArray("items");
                List<String> filelist = new ArrayList<>();
                for (int i = 0; i < files.length(); i++) {
                    filelist.add(files.getString(i));
                }
                // create returns the existing singleton when there is one, and loadAll replaces
                // any sounds loaded before.
                SoundPlayer.create(context, this).loadAll(filelist, streams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if( cmdKey.compareTo("play_sound") == 0 ) {
            try {
                JSONTokener jsonParser = new JSONTokener(data);
                JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
                String file = jsonObj.getString("path");
                float volume = (float)jsonObj.getDouble("volume");
                // Before any pre_load_sound there is no instance and the command returns
                // defReturnVal; a parse failure does too.
                SoundPlayer sp = SoundPlayer.getInstance();
                if (sp != null)
                    return sp.playSound(file, volume) ? 1 : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if( cmdKey.compareTo("open_url") == 0 ) {
            // The intent carries only the parsed URI as data; if startActivity throws, the error
            // is printed and defReturnVal is returned instead of 1.
            Intent action = new Intent();
            action.setData(Uri.parse(data));
            try {
                context.startActivity(action);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if( cmdKey.compareTo("clear_log") == 0 ) {
            MediaFileUtils.clearLog(context);
        }
        else if( cmdKey.compareTo("set_log_opt") == 0 ) {
            // data must be a decimal integer; the level is both persisted under "log" and applied
            // to the running MediaFileUtils.logLevel.
            int lvl = Integer.parseInt(data);
            SharedPreferences sp = MediaFileUtils.getSettingsPrefs(context);
            MediaFileUtils.saveIntSetting(sp, "log", lvl);
            MediaFileUtils.logLevel = lvl;
        }
        else if( cmdKey.compareTo("write_log") == 0 ) {
            MediaFileUtils.writeLog(context, data);
        }
        else if( cmdKey.compareTo("file_can_modify") == 0 ) {
            // Returns MediaFileUtils.truncateFile's result for data.
            return MediaFileUtils.truncateFile(context, data);
        }
        else if( cmdKey.compareTo("uri_write_request") == 0 ) {
            // onActivityResult in this class has no case for requestUriWrite or requestUriDelete.
            return MediaFileUtils.requestMediaWrite(context, data, requestUriWrite);
        }
        else if( cmdKey.compareTo("uri_delete_request") == 0 ) {
            return MediaFileUtils.requestMediaDelete(context, data, requestUriDelete);
        }
        else
            return defReturnVal;
        // Reached only by branches that set processed or only cause a side effect.
        return processed;
    }

    /**
     * Returns failStr for unknown keys or when the needed information is unavailable; param
     * carries the JSON or setting name for the commands that need one.
     */
    public String queryString(String cmdKey, String failStr, String param) {
        if( cmdKey.compareTo("get_appid") == 0 )
            return context.getPackageName();
        else if( cmdKey.compareTo("get_version_string") == 0 ) {
            PackageInfo pi = getPackageInfo();
            return (pi != null) ? pi.versionName : failStr;
        }
        else if( cmdKey.compareTo("new_guid") == 0 )
            return MediaFileUtils.generateUuid();
        else if( cmdKey.compareTo("get_language") == 0 ) {
            Locale lang = MediaFileUtils.getDefaultLocale();
            // Builds resource-qualifier style tags: language en and country US give "en-rUS"; an
            // empty country gives "en-r".
            return (lang != null) ? lang.getLanguage() + "-r" + lang.getCountry() : failStr;
        }
        else if( cmdKey.compareTo("get_memory") == 0 ) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Bytes per MiB. The three runtime figures are this process's heap values in MiB, e.g.
            // a maxMemory of 268435456 bytes reports 256.
            float MB =(float) (1.0 * 1024 * 1024);
            float maxMemory = (float) (1.0 * Runtime.getRuntime().maxMemory() / MB);
            float totalMemory = (float) (1.0 * Runtime.getRuntime().totalMemory() / MB);
            float freeMemory = (float) (1.0 * Runtime.getRuntime().freeMemory() / MB);
            JSONObject info = new JSONObject();
            try {
                info.put("max", maxMemory);
                info.put("total", totalMemory);
                info.put("free", freeMemory);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Even if a put fails, whatever was already added is returned as a JSON string.
            return info.toString();
        }
        else if( cmdKey.compareTo("get_external_storage_path") == 0 ) {
            String m = "";
            String s = "";
            String p = "";
            try {
                // This command reads its JSON from param.
                JSONTokener jsonParser = new JSONTokener(param);
                JSONObject pi = (JSONObject) jsonParser.nextValue();
                m = pi.getString("main");
                s = pi.getString("sub");
                p = pi.getString("pub");
            } catch (JSONException e) {
                MediaFileUtils.logException("get_external_storage_path", e);
            }

            // build the real path
            File path = MediaFileUtils.getOrCreateDir(m, p);
            // With a sub-folder, the directory is resolved again as main/sub under the same pub: m
            // "Music" and s "Mixes" give Music/Mixes. Otherwise the main directory alone is
            // returned.
            if (!s.isEmpty())
                path = MediaFileUtils.getOrCreateDir(m+File.separator+s, p);
            return path.getAbsolutePath();
        }
        else if( cmdKey.compareTo("get_config") == 0 ) {
            // Unlike the int version in handleCommand, returns the raw string, or empty for a
            // missing setting.
            return MediaFileUtils.getStringSetting(MediaFileUtils.getSettingsPrefs(context), param, "");
        }
        return failStr;
    }

    /**
     * finisher.fini() runs first for every mode. "finish" and any unrecognised value end the
     * Activity later on the handler; "exit" stops the VM with status 0, and "kill" kills this
     * process by its own pid.
     */
    protected int exitApp(String cmd) {
        finisher.fini();
        if( cmd.compareTo("finish") == 0 ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((Activity) context).finish();
                }
            });
        }
        else if( cmd.compareTo("exit") == 0 ) {
            System.exit(0);
        }
        else if( cmd.compareTo("kill") == 0 ) {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((Activity) context).finish();
                }
            });
        }
        return 0;
    }

    /**
     * Flag 0 requests only basic fields. Any failure is logged and null returned, which callers
     * turn into their fallback value.
     */
    protected PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            MediaFileUtils.logException("getPackInfo", e);
        }
        return pi;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Uri uri = intent.getData();
        // Only intents with a data URI are forwarded, as on_scheme_info.
        if( uri != null )
            sendEvent("on_scheme_info", uri.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // get the real file path from uri
        String filepath = "";
        // A cancelled result or a null intent produces no event for any request code, and codes
        // not listed are ignored.
        switch(requestCode)
        {
            case (requestPickAudio): {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    // The URI is resolved to a filesystem path and checked with File.exists, so a
                    // null path or a file that isn't there shows a short failure toast instead of
                    // an event.
                    filepath = UriPathResolver.getPath(context, uri);
                    MediaFileUtils.writeLog(context, "=uri= " + uri);
                    MediaFileUtils.writeLog(context, "=path= " + filepath);
                    if ( filepath != null && new File(filepath).exists() )
                        sendEvent("resp_pick_audio", filepath);
                    else
                        Toast.makeText(context,  "打开文件失败!",Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case (requestPickAlbum): {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    filepath = UriPathResolver.getPath(context, uri);
                    MediaFileUtils.writeLog(context, "=uri= " + uri);
                    MediaFileUtils.writeLog(context, "=path= " + filepath);

                    if ( filepath != null && new File(filepath).exists() ) {
                        // With extra data from pick_album, the path and extra are each
                        // Base64-encoded without line breaks and sent together as one JSON event,
                        // so any characters survive. Otherwise only the raw path is sent.
                        if (pendingExtra != null && !pendingExtra.isEmpty()) {
                            JSONObject resp = new JSONObject();
                            try {
                                resp.put("path", Base64.encodeToString(filepath.getBytes(), Base64.NO_WRAP));  // utf8
                                resp.put("data", Base64.encodeToString(pendingExtra.getBytes(), Base64.NO_WRAP));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            sendEvent("resp_pick_album_extra", resp.toString());
                            return;
                        }
                        sendEvent("resp_pick_album", filepath);
                    }
                    else
                        Toast.makeText(context,  "打开文件失败!",Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case (requestGetContent): {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    // Unlike the pickers above, this path comes from
                    // MediaFileUtils.getFilePathFromUri and is sent without an existence check or
                    // toast.
                    filepath = MediaFileUtils.getFilePathFromUri(uri, context.getContentResolver());
                    sendEvent("resp_get_content", filepath);
                }
            }
        }
    }
}
