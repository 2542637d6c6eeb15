/*
 * Gates app start behind a privacy-policy and user-agreement consent step, then initialises ads
 * and opens UnityActivity. onCreate builds a PolicyStore holding the two policy texts and their
 * time string, read from the app's external "policy" folder and seeded from assets. If the bundled
 * policy time is newer, the asset texts are shown again at once. Otherwise a GET request runs on a
 * worker thread, and its reply is handled on the main thread by handleConfig. That method shows
 * the consent controls when the "pp" setting is not "1" or the reply carried newer texts, and
 * starts ads otherwise.
 */
package com.dravarix.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.compass.BridgeHolder;
import app.media.MediaFileUtils;
import gsdk.ads.AdsCallback;
import gsdk.ads.AdsInit;
import gsdk.ads.GsdkLog;

import gsdk.registry.AdInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PolicyActivity extends Activity {

    /**
     * Created in onCreate before anything reads it; the button handlers, handleConfig and
     * applyRemoteConfig all work on this one instance.
     */
    protected PolicyStore store;

    /**
     * Clears the ad media folders when MediaFileUtils asks for it, then starts UnityActivity with
     * the link this activity was started with, if any. It finishes itself so Back does not return
     * here.
     */
    private void enterMain(AdInfo adInfo, boolean ok){
        if(MediaFileUtils.needsCleanup(this)){
            String dstDir = MediaFileUtils.getStringSetting(MediaFileUtils.getSettingsPrefs(this), "ads", "");

            MediaFileUtils.cleanDir(dstDir, "s");
            MediaFileUtils.cleanDir(dstDir, "M");
        }

        Intent intent = new Intent(this, UnityActivity.class);
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }

    private void initAds(boolean allowPersonalized){
        MediaFileUtils.loadLogLevel(this);
        Context context = getApplicationContext();
        // The application context outlives this activity, which enterMain finishes. The callback
        // moves on to enterMain whether ok is true or false.
        AdsInit.initAds(context,  new AdsCallback() {
            @Override
            public void onResult(AdInfo ad, boolean ok) {
                GsdkLog.logDebug("onInitNext " + ok);
                enterMain(ad, ok);
            }
        }, AdsInit.adSource);
    }

    /**
     * Returns 0 when the package lookup fails, and that 0 is then sent as the ver query parameter.
     */
    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Swaps the visibility of two views and, when isFirst is false, shows a third one too. It then
     * wires four buttons to showPrivacy, showAgreement, acceptPolicy and confirmExit. isFirst is
     * true only when the user has never accepted; the false case is reached when a newer policy
     * replaces an accepted one.
     */
    private void showPolicyView(boolean isFirst){
        findViewById(R.id.h).setVisibility(View.GONE);
        findViewById(R.id.g).setVisibility(View.VISIBLE);
        if(!isFirst){
            findViewById(R.id.i).setVisibility(View.VISIBLE);
        }

        Button btn = findViewById(R.id.j);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //展示隐私政策
                showPrivacy();
            }
        });

        btn = findViewById(R.id.b);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //显示用户协议
                showAgreement();
            }
        });

        btn = findViewById(R.id.a);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                acceptPolicy();
            }
        });

        btn = findViewById(R.id.k);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmExit();
            }
        });
    }

    /**
     * Non-static inner class, so readAsset can use the activity's getAssets. The fields start as
     * the bundled time and two empty texts, and they stay that way if the policy folder cannot be
     * made.
     */
    public class PolicyStore {
        public String time;
        public String privacy;
        public String agreement;

        public PolicyStore(Context context) {
            File dir;

            // The bundled time is only a fallback, and loadInfo replaces it when an info file
            // exists. On a first run no info file exists, so store.time equals the bundled time,
            // onCreate's newer-than test fails, and the remote fetch runs.
            time = BridgeHolder.getInstance().getPolicyTime();
            privacy = "";
            agreement = "";

            if (!ensurePolicyDir(context)) {
                return;
            }
            dir = getPolicyDir(context);
            loadInfo(dir);
            privacy = readOrCreateFile(dir, "privacy.txt");
            agreement = readOrCreateFile(dir, "agreement.txt");
        }

        /**
         * On the first run the asset text is copied into the folder and returned. Later runs read
         * the stored copy, which saveLocal may have replaced with a remote version. An empty asset
         * is not written, so the next run tries the asset again.
         */
        private String readOrCreateFile(File parent, String fileName) {
            File file;
            String content;
            file = new File(parent, fileName);
            if (!file.exists()) {
                content = readAsset(fileName);
                if (!content.isEmpty()) {
                    // create file and initialize with asset
                    writeFile(parent, fileName, content);
                }
            }
            else {
                content = readFile(parent, fileName);
            }
            return content;
        }

        private File getPolicyDir(Context context) {
            String rel = "policy";
            // Resolves to a "policy" subfolder of the app-specific external storage, which needs
            // no storage permission.
            return context.getExternalFilesDir(rel);
        }

        private boolean ensurePolicyDir(Context context) {
            File dir = getPolicyDir(context);
            if (!dir.exists()) {
                return dir.mkdir();
            }
            return true;
        }

        /**
         * Lines are rejoined with "\n", so a file without a final newline gains one: "a\nb" reads
         * back as "a\nb\n". On any read error the exception is printed, and the partial text is
         * dropped in favour of "".
         */
        private String readFile(File basePath, String fileName) {
            File f = new File(basePath, fileName);
            String content = "";
            if (f.exists()) {
                try {
                    FileReader fileReader = new FileReader(f);
                    BufferedReader bufferedReader = new BufferedReader(fileReader);
                    StringBuffer buf = new StringBuffer();

                    String temp;
                    while ((temp = bufferedReader.readLine()) != null) {
                        buf.append(temp);
                        buf.append("\n");
                    }
                    content = buf.toString();
                    bufferedReader.close();
                    fileReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return content;
        }

        /**
         * Joins lines the same way as readFile, but reads from the APK assets. A missing asset or
         * a read error gives "". onCreate also calls this directly when the bundled texts are
         * newer.
         */
        private String readAsset(String fileName) {
            String content = "";
            try {
                InputStream in = getAssets().open(fileName);
                //用输入流的名义逐行读行
                InputStreamReader fileReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                StringBuffer buf = new StringBuffer();
                String temp;
                //当bufferedReader 的readLine函数返回的为null时跳出循环
                while ((temp = bufferedReader.readLine()) != null) {
                    buf.append(temp);
                    buf.append("\n");
                }
                content = buf.toString();
                bufferedReader.close();
                fileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return content;
        }

        /**
         * The info file holds the JSON that saveInfo writes, such as {"time":"0105"}. A missing or
         * empty file, or a JSONException, leaves the current time unchanged.
         */
        private void loadInfo(File basePath) {
            String info = "info";
            String content;
            File f = new File(basePath, info);
            if (!f.exists()) {
                return;
            }
            content = readFile(basePath, info);
            if (content.isEmpty()) {
                return;
            }
            try {
                JSONTokener jsonParser = new JSONTokener(content);
                JSONObject object = (JSONObject) jsonParser.nextValue();
                time = object.getString("time");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Overwrites the file rather than appending to it; errors are only printed.
         */
        private void writeFile(File basePath, String fileName, String content) {
            File f = new File(basePath, fileName);
            try {
                // 用FileWriter
                FileWriter fileWriter = new FileWriter(f, false);
                // 创建一个BufferedWriter的对象
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                // 开始写入
                bufferedWriter.write(content);
                bufferedWriter.close();
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only the time goes into the info file, because the texts live in their own files.
         */
        private void saveInfo(File basePath) {
            try {
                JSONObject object = new JSONObject();
                object.put("time", time);
                String content = object.toString();
                writeFile(basePath, "info", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Expects {"code":200,"time","privacy","agreement"}. Times compare as strings, so they
         * need a fixed width: "10" does not count as newer than "9". The update goes into the
         * activity's store field. The time advances even when both decoded texts are empty, yet
         * false is then returned. A reply that is not a JSON object changes nothing.
         */
        public boolean applyRemoteConfig(String config) {
            boolean shouldUpdate = false;
            try {
                JSONTokener json = new JSONTokener(config);
                JSONObject object = (JSONObject) json.nextValue();
                int code = object.getInt("code");
                if (code == 200) {
                    String newTime = object.getString("time");
                    String newPrivacy = object.getString("privacy");
                    String newAgreement = object.getString("agreement");

                    String remotePrivacy = MediaFileUtils.base64Decode(newPrivacy);
                    String remoteAgreement = MediaFileUtils.base64Decode(newAgreement);
                    // Example: with a stored time of "0105" and a reply time of "0212", compareTo
                    // is positive, so the non-empty texts replace the stored ones.
                    if (newTime.compareTo(store.time) > 0) {
                        store.time = newTime;
                        if (!remotePrivacy.isEmpty()) {
                            store.privacy = remotePrivacy;
                        }
                        if (!remoteAgreement.isEmpty()) {
                            store.agreement = remoteAgreement;
                        }

                        shouldUpdate = true;
                        if (remotePrivacy.isEmpty() && remoteAgreement.isEmpty()) {
                            shouldUpdate = false;
                        }
                    }
                }
            } catch (JSONException | ClassCastException e) {
                e.printStackTrace();
            }
            return shouldUpdate;
        }

        /**
         * Writes the info file after the two texts. The only caller is acceptPolicy.
         */
        public void saveLocal(Context context) {
            File dir;
            if (!ensurePolicyDir(context)) {
                return;
            }
            dir = getPolicyDir(context);
            writeFile(dir, "privacy.txt", privacy);
            writeFile(dir, "agreement.txt", agreement);
            saveInfo(dir);
        }
    }

    /**
     * Newlines become <br> before HTML parsing, because Html.fromHtml would otherwise collapse
     * plain line breaks. The texts are therefore rendered as HTML.
     */
    private void showDocument(String text){
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.c, null);
        TextView tv = v.findViewById(R.id.m);
        String fixed = text.replace("\n", "<br>");
        tv.setText(Html.fromHtml(fixed));

        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setView(v);
        // show() returns the dialog, so the close button inside the custom layout can cancel it.
        Dialog dialog = builder.show();

        Button btn = v.findViewById(R.id.l);
        btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    private void showPrivacy() {
        showDocument(store.privacy);
    }

    private void showAgreement() {
        showDocument(store.agreement);
    }

    /**
     * The positive button only dismisses the dialog and stays on this screen. The negative button
     * ends the whole process with System.exit(0).
     */
    private void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.c);
        builder.setMessage(R.string.a);
        builder.setPositiveButton(R.string.d, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        builder.setNegativeButton(R.string.b, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        builder.show();
    }

    private void acceptPolicy() {
        // handleConfig checks this "1" on later launches to skip the first-time view.
        MediaFileUtils.saveStringSetting(MediaFileUtils.getSettingsPrefs(this), "pp", "1"); //accepted

        // Persisting here, rather than when a reply arrives, means a newer policy is stored only
        // once accepted. Until then the next launch still compares against the old time and
        // fetches again.
        store.saveLocal(this);
        // initAds leads through its callback to enterMain, which leaves this activity.
        initAds(false);
    }

    private void onConfigLoaded(String config) {
        handleConfig(config);
    }

    /**
     * Runs on the worker thread, where the blocking network call is allowed. The result is posted
     * back because handleConfig changes views.
     */
    private void fetchConfig(String url, Handler mainHandler) {
        String config = requestAppInfo(url);
        mainHandler.post(() -> onConfigLoaded(config));
    }

    private void handleConfig(String config) {
        boolean hasConfig = false;
        // A null or empty reply skips both parsers. That reply comes from an empty url, a non-200
        // status or a network error.
        if(!TextUtils.isEmpty(config)){
            //更新隐私政策
            hasConfig = store.applyRemoteConfig(config);
            // The ad config is parsed from the same reply even when its policy part is older.
            AdsInit.parseAdConfig(config);
        }

        boolean needPolicy = true;
        String pp = MediaFileUtils.getStringSetting(MediaFileUtils.getSettingsPrefs(this), "pp", "0");
        // Only the exact value "1" counts as accepted, so the default "0" or any other value shows
        // the first-time view. If the user accepted before and the reply is newer, the view shows
        // with the extra view visible. If the user accepted and nothing is new, ads start
        // directly.
        if(pp != null && pp.compareTo("1") == 0){
            //加载过就不用管了
            needPolicy = false;
        }
        if(needPolicy){
            //显示隐私政策
            showPolicyView(true);
        }else{
            //直接进入
            if (hasConfig) {
                showPolicyView(false);
            } else {
                //正常流程
                initAds(true);
            }
        }
    }

    /**
     * Returns null for an empty url, and "" for a non-200 status or an IOException. Otherwise it
     * returns the body with its line breaks removed, because lines are appended without
     * separators. It must not run on the main thread.
     */
    private String requestAppInfo(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        BufferedReader reader ;
        //请求结果
        StringBuilder result = new StringBuilder("");
        String content = "";
        GsdkLog.logDebug("开始请求应用信息:" + url);
        try {
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestMethod("GET");
            // Both timeouts are 15 s. A timeout is an IOException, so the method returns "".
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.connect();

            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStreamReader isr = new InputStreamReader(connection.getInputStream());
                reader = new BufferedReader(isr);
                String str = "";
                while ((str = reader.readLine()) != null) {
                    result.append(str);
                }
                reader.close();
                isr.close();
                content = result.toString();
                GsdkLog.logDebug("HTTP RETURN:" + content);
            }
        } catch (IOException e) {
            GsdkLog.logError("请求应用信息错误", e);
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including a non-200 status.
                connection.disconnect();
            }
        }
        return content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b);

        store = new PolicyStore(this);

        String pkgTime = BridgeHolder.getInstance().getPolicyTime();
        // Time strings compare lexically. When the bundled texts are newer than the saved ones,
        // they are loaded from assets and shown again without any fetch. The new time is kept in
        // memory only until acceptPolicy saves it.
        if(pkgTime != null && !pkgTime.isEmpty() && pkgTime.compareTo(store.time) > 0){
            //检测包内数据是否更加新
            store.time = pkgTime;
            store.agreement = store.readAsset("agreement.txt");
            store.privacy = store.readAsset("privacy.txt");

            showPolicyView(false);
        }else{
            String time = store.time;
            String channel = BridgeHolder.getInstance().getChannel();
            String packageName = getPackageName();
            int versionCode = getVersionCode(this);
            // A random number in this range makes each request URL differ, so an earlier cached
            // reply is not reused.
            int rand = MediaFileUtils.randomInRange(1000, 9999);

            // The address before "?" comes from the "policy_url" setting.
            String server = MediaFileUtils.getStringSetting(MediaFileUtils.getSettingsPrefs(this),
                    "policy_url", "https://policy-server.example/policy.php");
            // Example: server S, time "0105", package p, channel c, version 12 gives
            // "S?time=0105&app=p&channel=c&ver=12&rand=4821". The values are inserted as-is, and
            // Locale.ENGLISH keeps the %d digits ASCII.
            String url = String.format(Locale.ENGLISH,
                    "%s?time=%s&app=%s&channel=%s&ver=%d&rand=%d",
                    server, time, packageName, channel, versionCode, rand);

            // A single worker thread runs the one fetch, and ends after it.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            executor.execute(() -> fetchConfig(url, mainHandler));
            executor.shutdown();
        }
    }
}
