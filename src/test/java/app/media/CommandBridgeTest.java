/*
 * Drives the game's int and string calls through a running UnityActivity under Robolectric. It
 * checks what the bridge answers, which files, intents, permission requests and broadcasts it
 * makes, and which events reach the game. Each test starts a fresh activity after clearing the
 * sound player singleton. The call helper idles the main looper afterwards, so work the bridge
 * posts there has run before the asserts. Test content providers and a SoundPool shadow answer the
 * system calls the bridge makes, and Wait reads the events the game received.
 */
package app.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;

import com.dravarix.main.UnityActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import testsupport.Wait;

/** The game's calls, through UnityActivity as the engine makes them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CommandBridgeTest.LoadingSoundPool.class)
public class CommandBridgeTest {
    /** SoundPool loads asset files natively: here each load gets an id and completes on the main looper. */
    @Implements(SoundPool.class)
    public static class LoadingSoundPool extends ShadowSoundPool {
        /**
         * The pool this shadow belongs to, passed back with each load completion.
         */
        @RealObject SoundPool pool;
        /**
         * Set when the bridge registers its listener; each _load reports completion to it.
         */
        private SoundPool.OnLoadCompleteListener loaded;
        /**
         * Sample ids start at 101, because incrementAndGet runs before the first id is returned.
         */
        private final AtomicInteger ids = new AtomicInteger(100);

        @Implementation
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            loaded = listener;
        }

        @Implementation
        protected int _load(FileDescriptor fd, long offset, long length, int priority) {
            // The completion is posted, not called, so it only arrives when the main looper idles;
            // status 0 reports a successful load.
            int id = ids.incrementAndGet();
            new Handler(Looper.getMainLooper()).post(() -> loaded.onLoadComplete(pool, id, 0));
            return id;
        }
    }

    /**
     * The media provider: each row is id 7 with the data path /picked/ and the URI's last segment,
     * and a write or delete request answers a pending intent.
     */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
            cursor.addRow(new Object[] {"7", "/picked/" + uri.getLastPathSegment()});
            return cursor;
        }
        /**
         * Any call answers a pending intent under "result" whose intent action is the called
         * method's name; the bridge launches it as an intent sender for write and delete requests.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent(method), PendingIntent.FLAG_IMMUTABLE));
            return out;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A provider whose rows have no data column. */
    public static class NoDataProvider extends MediaProvider {
        /**
         * Rows carry only _id, so looking up the data column finds nothing and the picked URI
         * resolves to no path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {"3"});
            return cursor;
        }
    }

    private Application app;
    /**
     * Kept so a test can drive the lifecycle, such as a new intent or destroy.
     */
    private ActivityController<UnityActivity> controller;
    private UnityActivity game;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the sound player singleton so each test starts without a player left by an
        // earlier one.
        SoundPlayer.instance = null;
        // setup() takes the activity through create, start and resume before any call is made.
        controller = Robolectric.buildActivity(UnityActivity.class).setup();
        game = controller.get();
    }

    /**
     * Makes an int call as the engine does, then runs everything posted to the main looper so
     * queued events and toasts are visible to the asserts.
     */
    private int call(String method, int value, String data) {
        int result = game.CommC2PInt(method, value, data);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * String calls pass "fail" as the default, so "fail" back means the bridge gave the default.
     */
    private String query(String method, String data) {
        return game.CommC2PStr(method, "fail", data);
    }

    /**
     * NO_WRAP keeps the encoding on one line, so it compares whole against the bridge's Base64
     * fields.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void settings() {
        call("set_config", 0, "{\"key\":\"level\",\"val\":\"42\"}");
        // As an int, get_config parses the stored text: "42" gives 42, while "abc" or a missing
        // key falls back to the -1 passed in.
        assertEquals(42, call("get_config", -1, "level"));
        assertEquals("42", query("get_config", "level"));
        call("set_config", 0, "{\"key\":\"name\",\"val\":\"\"}");
        // An empty value is stored and read back as empty, not replaced by the default.
        assertEquals("", query("get_config", "name"));
        call("set_config", 0, "{\"key\":\"name\",\"val\":\"abc\"}");
        assertEquals(-1, call("get_config", -1, "name"));
        assertEquals(-1, call("get_config", -1, "missing"));
        // set_ad_type and set_ad_param store their data under the keys ad_type and ad_param,
        // readable through get_config.
        call("set_ad_type", 0, "video");
        call("set_ad_param", 0, "p1");
        assertEquals("video", query("get_config", "ad_type"));
        assertEquals("p1", query("get_config", "ad_param"));
    }

    @Test
    public void appFacts() throws Exception {
        // Version code, version name and API level come from the app and the SDK level the test
        // runs at: 1, "1.0" and 35.
        assertEquals(1, call("get_version_number", 0, ""));
        assertEquals("1.0", query("get_version_string", ""));
        assertEquals(35, call("get_api", 0, ""));
        assertEquals("com.dravarix.compass3d", query("get_appid", ""));
        String guid = query("new_guid", "");
        // Round-tripping through UUID.fromString proves the guid is in canonical form; a second
        // call must give a different one.
        assertEquals(guid, UUID.fromString(guid).toString());
        assertNotEquals(guid, query("new_guid", ""));
        assertEquals("en-rUS", query("get_language", ""));
        assertTrue(new JSONObject(query("get_memory", "")).getDouble("max") > 0);
        // An unknown method returns the caller's default unchanged: 7 for the int call, "fail" for
        // the string call.
        assertEquals(7, call("no_such_call", 7, ""));
        assertEquals("fail", query("no_such_call", ""));
    }

    @Test
    public void storage() throws Exception {
        // With mkdir true, check_pub_dir creates the public Pictures directory and answers 1.
        assertEquals(1, call("check_pub_dir", 0, "{\"pub\":\"Pictures\",\"mkdir\":true}"));
        // Left without its closing brace so each call can append its own fields.
        String media = "{\"main\":\"Game\",\"sub\":\"shots\",\"fname\":\"a.png\",\"pub\":\"Pictures\"";
        assertEquals(0, call("has_media", 0, media + "}"));
        File src = File.createTempFile("shot", ".png");
        Files.writeString(src.toPath(), "png");
        // save_media copies the file at path into the directory that get_external_storage_path
        // names for the same main, sub and pub; scan true sends the media-scanner broadcast
        // checked below.
        assertEquals(1, call("save_media", 0, media + ",\"path\":\"" + src + "\",\"scan\":true}"));
        assertEquals(1, call("has_media", 0, media + "}"));
        String dir = query("get_external_storage_path", "{\"main\":\"Game\",\"sub\":\"shots\",\"pub\":\"Pictures\"}");
        assertEquals("png", Files.readString(new File(dir, "a.png").toPath()));
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A source path that doesn't exist makes save_media answer 0.
        assertEquals(0, call("save_media", 0, media + ",\"path\":\"/no/such\"}"));

        // desc travels Base64-encoded, as b64 produces it.
        assertEquals(1, call("insert_album", 0, "{\"path\":\"" + src + "\",\"fname\":\"b.jpg\",\"desc\":\"" + b64("d") + "\"}"));
        assertEquals(1, call("file_can_modify", 0, src.getPath()));
        assertEquals(0, call("file_can_modify", 0, "/no/such"));
        // Registers MediaProvider under the "media" authority, so the write and delete requests
        // below get a pending intent to launch.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        assertEquals(1, call("uri_write_request", 0, src.getPath()));
        // The write request goes out with request code 1355 and the delete request with 1356.
        assertEquals(1355, shadowOf(game).getLastIntentSenderRequest().requestCode);
        assertEquals(1, call("uri_delete_request", 0, src.getPath()));
        assertEquals(1356, shadowOf(game).getLastIntentSenderRequest().requestCode);
        // Once starting the intent sender throws, uri_write_request answers 0.
        shadowOf(game).setThrowIntentSenderException(true);
        assertEquals(0, call("uri_write_request", 0, src.getPath()));

        // The file lies in the app's external files dir, so play_media can share it through the
        // app's file provider authority.
        File doc = new File(game.getExternalFilesDir("docs"), "a.pdf");
        Files.writeString(doc.toPath(), "pdf");
        assertEquals(1, call("play_media", 0, "{\"path\":\"" + doc + "\",\"filter\":\"application/pdf\"}"));
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals("com.dravarix.compass3d.app.fileprovider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        // A missing file makes play_media answer -1, not 0.
        assertEquals(-1, call("play_media", 0, "{\"path\":\"/no/such\",\"filter\":\"x\"}"));
    }

    @Test
    public void permissionsNetworkAndLinks() {
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // check_permission answers 1 only after the grant; request_permission asks for exactly the
        // one permission named in data.
        assertEquals(0, call("check_permission", 0, write));
        call("request_permission", 0, write);
        assertArrayEquals(new String[] {write}, shadowOf(game).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(write);
        assertEquals(1, call("check_permission", 0, write));
        assertEquals(1, call("is_network_enable", 0, ""));
        // open_url starts an activity whose data is the URL and answers 1.
        assertEquals(1, call("open_url", 0, "https://example.com/x"));
        assertEquals("https://example.com/x", shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void log() throws Exception {
        // set_log_opt saves its number as the int setting "log"; at level 2 write_log appends to
        // log/app.log in external files, clear_log empties it, and at level 0 nothing is written.
        call("set_log_opt", 0, "2");
        assertEquals(2, MediaFileUtils.getIntSetting(MediaFileUtils.getSettingsPrefs(app), "log", 0));
        call("write_log", 0, "hello");
        File log = new File(game.getExternalFilesDir("log"), "app.log");
        assertTrue(Files.readString(log.toPath()).contains("hello"));
        call("clear_log", 0, "");
        assertFalse(Files.readString(log.toPath()).contains("hello"));
        call("set_log_opt", 0, "0");
        call("write_log", 0, "quiet");
        assertFalse(Files.readString(log.toPath()).contains("quiet"));
    }

    @Test
    public void soundsLoadThenPlay() throws Exception {
        String click = "{\"path\":\"click\",\"volume\":1}";
        // Before any pre_load_sound, play_sound answers the default passed in.
        assertEquals(5, call("play_sound", 5, click));
        // With max 2 and only "click" loadable, the last on_sound_loaded reads "50".
        call("pre_load_sound", 0, "{\"max\":2,\"items\":[\"click\",\"missing\"]}");
        Wait.until(() -> Wait.lastEvent("on_sound_loaded") != null);
        assertEquals("50", Wait.lastEvent("on_sound_loaded"));
        // A loaded sample plays and answers 1; a name that never loaded answers 0.
        assertEquals(1, call("play_sound", 0, click));
        assertEquals(0, call("play_sound", 0, "{\"path\":\"missing\",\"volume\":1}"));

        // Waiting for on_sound_finish ensures the second preload is done before exit_app runs.
        call("pre_load_sound", 0, "{\"max\":2,\"items\":[\"click\"]}");
        Wait.until(() -> Wait.lastEvent("on_sound_finish") != null);
        // exit_app releases the sound pool before finishing
        call("exit_app", 0, "finish");
        assertTrue(game.isFinishing());
        // After the release, play_sound answers 0 rather than the default 5.
        assertEquals(0, call("play_sound", 5, click));
    }

    @Test
    public void pickersReturnToTheGame() throws Exception {
        call("pick_audio", 0, "");
        Intent audio = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", audio.getType());
        File song = new File(Environment.getExternalStorageDirectory(), "Music/a.wav");
        song.getParentFile().mkdirs();
        Files.writeString(song.toPath(), "wav");
        Uri songUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Music/a.wav");
        shadowOf(game).receiveResult(audio, Activity.RESULT_OK, new Intent().setData(songUri));
        assertEquals(song.getPath(), Wait.lastEvent("resp_pick_audio"));
        // no path: a Downloads id that isn't a number, a provider without the data column
        Robolectric.setupContentProvider(NoDataProvider.class, "other.files");
        for (Uri unresolved : new Uri[] {
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:12"),
                Uri.parse("content://other.files/3")}) {
            call("pick_audio", 0, "");
            shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(unresolved));
            // Each unresolved URI ends in the bridge's open-failure toast.
            assertEquals("打开文件失败!", ShadowToast.getTextOfLatestToast());
        }

        // With data, pick_album sends resp_pick_album_extra with both path and data
        // Base64-encoded; with empty data it sends resp_pick_album carrying the plain path.
        call("pick_album", 0, "slot1");
        Intent album = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        shadowOf(game).receiveResult(album, Activity.RESULT_OK, new Intent().setData(songUri));
        JSONObject extra = new JSONObject(Wait.lastEvent("resp_pick_album_extra"));
        assertEquals(b64(song.getPath()), extra.getString("path"));
        assertEquals(b64("slot1"), extra.getString("data"));
        call("pick_album", 0, "");
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(songUri));
        assertEquals(song.getPath(), Wait.lastEvent("resp_pick_album"));

        // get_content resolves the returned URI through this provider's _data column, so img7
        // comes back as /picked/img7.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        call("get_content", 0, "image/*");
        Intent content = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("image/*", content.getType());
        shadowOf(game).receiveResult(content, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/img7")));
        assertEquals("/picked/img7", Wait.lastEvent("resp_get_content"));
        // no provider answers, or no data column: the event goes without a path
        for (String unresolved : new String[] {"content://nobody/x", "content://other.files/3"}) {
            call("get_content", 0, "image/*");
            shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(unresolved)));
            // A null path makes JSONObject.put drop "data", so the message logged under the Unity
            // tag ends right after the event name.
            List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("Unity");
            assertTrue(events.get(events.size() - 1).msg.endsWith("{\"event\":\"resp_get_content\"}"));
        }
    }

    @Test
    public void newIntentReachesTheGameUntilDestroyed() throws Exception {
        // The data string of a new intent reaches the game as on_scheme_info.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?id=7")));
        assertEquals("game://open?id=7", Wait.lastEvent("on_scheme_info"));
        // Destroying the activity leaves BridgeHolder without a bridge, so the calls below get
        // only their defaults.
        controller.pause().stop().destroy();
        // without the bridge the engine's own defaults answer
        assertEquals(7, game.CommC2PInt("get_api", 7, ""));
        assertEquals("fail", query("get_appid", ""));
    }
}
