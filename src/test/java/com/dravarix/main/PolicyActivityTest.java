/*
 * Robolectric tests of PolicyActivity, which stands before UnityActivity. Each test prepares
 * settings through MediaFileUtils and, where needed, a local PolicyServer. launch() then builds
 * the activity and polls the main looper until the activity either finishes or view g is visible.
 * The cases fix which policy time wins among the bundled one (20260101), the stored info file and
 * a server reply, and what accepting writes. They also cover how ad sources come from the server,
 * which ad folders are cleared on going on, and how a link reaches the game.
 */
package com.dravarix.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.media.MediaFileUtils;
import gsdk.ads.AdsInit;
import policyserver.PolicyServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class PolicyActivityTest {
    /**
     * Set only by serve(); null in tests that never start a server, which tearDown allows for.
     */
    private Application app;
    private PolicyServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // nothing listens there: the policy request fails at once
        setting("policy_url", "http://127.0.0.1:9/policy.php");
        AdsInit.adSource = AdsInit.bannerSource = AdsInit.interstitialSource = AdsInit.rewardSource = "mia";
    }

    @After
    public void tearDown() {
        // Stops only the last server; a test that serves twice stops the first itself before
        // replacing this field.
        if (server != null) server.stop();
    }

    private void setting(String key, String value) {
        MediaFileUtils.saveStringSetting(MediaFileUtils.getSettingsPrefs(app), key, value);
    }

    /**
     * Writes the four files into a fresh temp folder and serves it. The server's url replaces the
     * unreachable one from setUp, so the next launch gets a real reply.
     */
    private void serve(String time, String privacy, String agreement, String ad) throws Exception {
        File dir = Files.createTempDirectory("policy").toFile();
        Files.writeString(new File(dir, "time.txt").toPath(), time);
        Files.writeString(new File(dir, "privacy.txt").toPath(), privacy);
        Files.writeString(new File(dir, "agreement.txt").toPath(), agreement);
        Files.writeString(new File(dir, "ad.json").toPath(), ad);
        server = new PolicyServer(dir);
        setting("policy_url", server.url());
    }

    /** Launches the gate and waits until it shows the policy or goes on. */
    private PolicyActivity launch() throws Exception {
        return launch(null);
    }

    private PolicyActivity launch(Intent intent) throws Exception {
        // setup() runs the activity through create, start and resume. Wait.until keeps idling the
        // main looper so the request result, posted there, can take effect.
        PolicyActivity a = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
        Wait.until(() -> a.isFinishing() || a.findViewById(R.id.g).getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * The dialog is closed through view l and checked closed, so the next call's getLatestDialog
     * cannot return this one again.
     */
    private String openDocument(PolicyActivity a, int button) {
        a.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.m)).getText().toString();
        dialog.findViewById(R.id.l).performClick();
        assertFalse(dialog.isShowing());
        return text;
    }

    private File policyFile(String name) {
        // Where the activity keeps its accepted policy: an info file holding the time and the
        // document copies.
        return new File(app.getExternalFilesDir("policy"), name);
    }

    /**
     * Going on is both things together: the activity finishes and has started UnityActivity.
     * Finishing alone would also pass for an exit.
     */
    private void assertStartedGame(PolicyActivity a) {
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(UnityActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstLaunchShowsBundledPolicyAndAcceptGoesOn() throws Exception {
        // No pp setting and an unreachable url: the request fails at once and the bundled 20260101
        // texts are shown.
        PolicyActivity a = launch();
        assertEquals(View.GONE, a.findViewById(R.id.h).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.g).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.i).getVisibility());
        assertTrue(openDocument(a, R.id.j).contains("Privacy Policy (20260101)"));
        assertTrue(openDocument(a, R.id.b).contains("User Agreement (20260101)"));

        // Pressing the positive button of the dialog from view k must neither finish the activity
        // nor hide view g.
        a.findViewById(R.id.k).performClick();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.d), exit.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.g).getVisibility());

        // Accepting stores pp "1" and copies the shown version to the policy folder before
        // starting the game.
        a.findViewById(R.id.a).performClick();
        assertEquals("1", MediaFileUtils.getStringSetting(MediaFileUtils.getSettingsPrefs(app), "pp", ""));
        assertTrue(new String(Files.readAllBytes(policyFile("info").toPath())).contains("20260101"));
        assertTrue(new String(Files.readAllBytes(policyFile("privacy.txt").toPath())).contains("20260101"));
        assertStartedGame(a);
    }

    @Test
    public void acceptedBeforeGoesStraightOnAndAppliesSavedLogLevel() throws Exception {
        setting("pp", "1");
        // logLevel is static, so it is zeroed first. Reading 3 afterwards then proves the launch
        // applied the saved setting.
        MediaFileUtils.saveIntSetting(MediaFileUtils.getSettingsPrefs(app), "log", 3);
        MediaFileUtils.logLevel = 0;
        PolicyActivity a = launch();
        assertEquals(View.GONE, a.findViewById(R.id.g).getVisibility());
        assertStartedGame(a);
        assertEquals(3, MediaFileUtils.logLevel);
    }

    @Test
    public void newerServerPolicyShowsAgainAndOlderChangesNothing() throws Exception {
        setting("pp", "1");
        // Server time 20270101 is newer than the bundled 20260101, so the policy is shown again
        // despite pp "1". The ad config sets only keys s and r.
        serve("20270101", "Remote privacy\n", "Remote agreement\n", "{\"s\":\"other\",\"r\":\"far\"}");
        PolicyActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.i).getVisibility());
        assertTrue(openDocument(a, R.id.j).contains("Remote privacy"));
        assertTrue(openDocument(a, R.id.b).contains("Remote agreement"));
        assertEquals("other", AdsInit.adSource);
        assertEquals("far", AdsInit.rewardSource);
        assertEquals("mia", AdsInit.bannerSource);
        a.findViewById(R.id.a).performClick();
        assertTrue(new String(Files.readAllBytes(policyFile("info").toPath())).contains("20270101"));
        assertStartedGame(a);

        server.stop();
        // 20260601 is newer than the bundled time but older than the accepted 20270101. The stored
        // time is what counts, so the launch goes straight on and the stored privacy text stays
        // unchanged.
        serve("20260601", "Old privacy\n", "Old agreement\n", "{}");
        PolicyActivity b = launch();
        assertEquals(View.GONE, b.findViewById(R.id.g).getVisibility());
        assertStartedGame(b);
        assertTrue(new String(Files.readAllBytes(policyFile("privacy.txt").toPath())).contains("Remote privacy"));
    }

    @Test
    public void newerBundledPolicyIsShownWithoutRequest() throws Exception {
        setting("pp", "1");
        File dir = app.getExternalFilesDir("policy");
        Files.writeString(new File(dir, "info").toPath(), "{\"time\":\"20250101\"}");
        Files.writeString(new File(dir, "privacy.txt").toPath(), "Stored privacy\n");
        // Built without launch(), so the asserts below run before the looper has handled any
        // posted work. View i must already be visible from the stored/bundled comparison alone:
        // 20250101 is older than 20260101.
        PolicyActivity a = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.i).getVisibility());
        assertTrue(openDocument(a, R.id.j).contains("Privacy Policy (20260101)"));
        // a request, failing here, would have gone on to the game
        Thread.sleep(300);
        shadowOf(a.getMainLooper()).idle();
        assertFalse(a.isFinishing());
    }

    @Test
    public void remoteConfigRules() throws Exception {
        PolicyActivity a = launch();
        // After launch() the request has failed, so the store still holds the bundled time.
        PolicyActivity.PolicyStore store = a.store;
        // NO_WRAP keeps the Base64 text on one line so it can sit inside the JSON string.
        String b64 = android.util.Base64.encodeToString("New".getBytes(), android.util.Base64.NO_WRAP);
        // Code 500 is rejected even with a far newer time and non-empty text.
        assertFalse(store.applyRemoteConfig("{\"code\":500,\"time\":\"20990101\",\"privacy\":\"" + b64 + "\",\"agreement\":\"\"}"));
        assertFalse(store.applyRemoteConfig("{\"code\":"));
        // An older time (20200101) is rejected, and the store keeps 20260101.
        assertFalse(store.applyRemoteConfig("{\"code\":200,\"time\":\"20200101\",\"privacy\":\"" + b64 + "\",\"agreement\":\"\"}"));
        assertEquals("20260101", store.time);
        // newer time with both texts empty: the time advances, yet nothing is to be shown
        assertFalse(store.applyRemoteConfig("{\"code\":200,\"time\":\"20270101\",\"privacy\":\"\",\"agreement\":\"\"}"));
        assertEquals("20270101", store.time);
        String agreement = store.agreement;
        // Privacy arrives Base64 encoded and is stored decoded. An empty agreement keeps the one
        // already held, and a shown change returns true.
        assertTrue(store.applyRemoteConfig("{\"code\":200,\"time\":\"20280101\",\"privacy\":\"" + b64 + "\",\"agreement\":\"\"}"));
        assertEquals("New", store.privacy);
        assertEquals(agreement, store.agreement);
        // a 200 reply that isn't a JSON object changes nothing
        assertFalse(store.applyRemoteConfig("plain text"));
        // parseAdConfig must not throw on text that isn't JSON.
        AdsInit.parseAdConfig("plain text");
        assertEquals("mia", AdsInit.adSource);

        // a stored info file without a time keeps the bundled one
        Files.writeString(policyFile("info").toPath(), "{}");
        // Reads a new store with the inner-class syntax, so it rereads the "{}" info file just
        // written.
        assertEquals("20260101", a.new PolicyStore(a).time);
    }

    @Test
    public void goingOnClearsTheAdMediaFoldersOnly() throws Exception {
        File dir = Files.createTempDirectory("ads").toFile();
        // Two folders the activity is expected to empty, plus one folder and one top-level file it
        // must keep.
        for (String sub : new String[] {"s", "M", "keep"}) {
            new File(dir, sub).mkdir();
            Files.writeString(new File(dir, sub + "/f.bin").toPath(), "x");
        }
        Files.writeString(new File(dir, "top.bin").toPath(), "x");
        setting("ads", dir.getAbsolutePath());
        setting("pp", "1");
        // With pp "1" the launch goes straight on, and that is when the folders under the ads
        // setting are cleared.
        assertStartedGame(launch());
        assertEquals(0, new File(dir, "s").list().length);
        assertEquals(0, new File(dir, "M").list().length);
        assertTrue(new File(dir, "keep/f.bin").exists());
        assertTrue(new File(dir, "top.bin").exists());
        // an empty or missing folder is left alone
        MediaFileUtils.cleanDir("", "s");
        MediaFileUtils.cleanDir(dir.getAbsolutePath(), "none");
    }

    @Test
    public void linkPassesTheGateAndReachesTheRunningGame() throws Exception {
        // BROWSABLE is needed for the manifest filter to match, as it would for a link opened from
        // a browser.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("compass3d://open/level?id=7"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(PolicyActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // Each launch gets its own copy of the link intent. pp is still unset here, so the gate
        // holds the link and starts nothing.
        PolicyActivity gate = launch(new Intent(link));
        assertFalse(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());

        setting("pp", "1");
        ActivityController<UnityActivity> game = Robolectric.buildActivity(UnityActivity.class).setup();
        // newIntent hands the gate's forward to the already running game, as when the game
        // activity is reused.
        game.newIntent(shadowOf(launch()).getNextStartedActivity());
        shadowOf(gate.getMainLooper()).idle();
        // A forward from a launch without a link must produce no on_scheme_info event. Idling
        // first runs any delivery the game posted.
        assertNull(Wait.lastEvent("on_scheme_info"));
        game.newIntent(shadowOf(launch(new Intent(link))).getNextStartedActivity());
        shadowOf(gate.getMainLooper()).idle();
        // The link's full URI arrives unchanged as the event data, read back through the Unity
        // log.
        assertEquals("compass3d://open/level?id=7", Wait.lastEvent("on_scheme_info"));
    }
}
