/*
 * Fetches task data for an app from the server and either opens that app or starts downloading it.
 * The "type_text" extra picks the request: "download" posts the appID and the stored user id, and
 * "exclus" posts the stored appKey and token. Each request runs on MainActivity.cachedThreadPool,
 * keeps the raw reply in a field and posts a message code to the handler, which parses the JSON on
 * the main thread. On success the handler stores package and time and restarts MyService before
 * acting on the package. The progress dialog shown in onCreate stays up until one of these
 * outcomes dismisses it.
 */
package com.sollevia.zhuanzt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.example.sportsdialogdemo.dialog.SpotsDialog;
import com.example.utils.ActManage;
import com.example.utils.HttpUtils;
import com.example.utils.ShareUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务的启动页面
 **/
public class Testactivity extends Activity {
    /**
     * Same object as this; it is handed to DownloadAppTask next to the context argument.
     */
    Testactivity activity = this;
    SpotsDialog spotsDialog;
    /**
     * Set on the worker thread before message 273 is posted, so the handler reads it afterwards.
     * It stays null when the reply has no usable "thumb".
     */
    private Bitmap bitmap;
    /**
     * Written by the worker in getdownloadUrl and read by handler case 273. exclusResult below
     * plays the same role for getExclusUrl and case 291.
     */
    private String result = null;
    private String exclusResult;
    private String appID = null;
    private String appKey = null;
    private ShareUtil shareUtil;
    private String type = null;// 数据信息是应用互推的还是次日留存的

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActManage.AddActivity("MainActivity", this);
        // The thread policy only logs disk and network use on this thread. The VM policy also sets
        // penaltyDeath, so a leaked SQLite object or closable ends the process instead of just
        // being logged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
                .detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.VmPolicy vmpolicy = new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects().penaltyLog().penaltyDeath().build();
        StrictMode.setVmPolicy(vmpolicy);
        spotsDialog = new SpotsDialog(this, "正在下载，请稍后...");
        spotsDialog.show();
        shareUtil = new ShareUtil(this);
        // Any value other than "download" or "exclus" sends no request, and the dialog stays
        // shown.
        type = getIntent().getStringExtra("type_text");
        if (type.equals("download")) {
            appID = getIntent().getStringExtra("appID");
            getdownloadUrl(appID);
        } else if (type.equals("exclus")) {
            // appKey stays null when nothing is stored under "appKey1". The string concatenation
            // in getExclusUrl then sends it as the text "null".
            if (shareUtil.GetContent("appKey1") != null) {
                appKey = shareUtil.GetContent("appKey1");
            }
            getExclusUrl(appKey);
        }

    }

    /**
     * Built in a field initializer on the main thread, so it runs there. Codes: 273 means the
     * download reply is ready, 290 means that reply was empty, 291 means the exclus reply is
     * ready, and 292 is a generic failure (not logged in, empty exclus reply or unparsable JSON).
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 273:
                    try {
                        JSONObject js = new JSONObject(result);
                        // The reply must carry success, package and time, plus url and appname on
                        // this path, or tips on failure. A missing key throws JSONException and
                        // becomes message 292.
                        if (js.getString("success").equals("true")) {
                            shareUtil.SetContent("package", js.getString("package"));
                            shareUtil.SetContent("time", js.getString("time"));
                            // Stopping before starting means MyService starts anew only after
                            // package and time have been written.
                            Intent sintent = new Intent(Testactivity.this, MyService.class);
                            stopService(sintent);
                            startService(sintent);
                            if (checkPackage(js.getString("package"))) {
                                spotsDialog.dismiss();
                                PackageManager packageManager = getPackageManager();
                                Intent intent = packageManager.getLaunchIntentForPackage(js.getString("package"));
                                startActivity(intent);
                                finish();
                            } else {// 没有安装
                                // downloadApp dismisses the dialog only when a network is
                                // connected. Otherwise the dialog and this activity both stay
                                // open.
                                downloadApp(js.getString("url"), js.getString("appname"), js.getString("package"),
                                        bitmap);
                            }
                        } else {
                            spotsDialog.dismiss();
                            Toast.makeText(Testactivity.this, js.getString("tips"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Queues 292 on this same handler so the ordinary failure path shows the
                        // toast and finishes.
                        sendEmptyMessage(292);// 应答不完整，按获取失败处理
                    }
                    break;
                case 290:
                    // 获取失败
                    spotsDialog.dismiss();
                    Toast.makeText(Testactivity.this, "获取数据失败，请检查网络", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 291:
                    try {
                        JSONObject js = new JSONObject(exclusResult);
                        if (js.getString("success").equals("true")) {
                            shareUtil.SetContent("package", js.getString("package"));
                            shareUtil.SetContent("time", js.getString("time"));
                            Intent sintent = new Intent(Testactivity.this, MyService.class);
                            stopService(sintent);
                            startService(sintent);
                            // Unlike case 273 there is no download fallback: an uninstalled
                            // package gets only a toast, and the activity stays open.
                            if (checkPackage(js.getString("package"))) {
                                spotsDialog.dismiss();
                                PackageManager packageManager = getPackageManager();
                                Intent intent = packageManager.getLaunchIntentForPackage(js.getString("package"));
                                startActivity(intent);
                                finish();
                            } else {
                                spotsDialog.dismiss();
                                Toast.makeText(Testactivity.this, "打开失败，应用程序未安装",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            spotsDialog.dismiss();
                            Toast.makeText(Testactivity.this, js.getString("tips"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendEmptyMessage(292);// 应答不完整，按获取失败处理
                    }
                    break;
                case 292:
                    // 获取失败
                    spotsDialog.dismiss();
                    Toast.makeText(Testactivity.this, "获取数据失败，请检查网络", Toast.LENGTH_SHORT).show();
                    finish();
            }
        }
    };

    // 获取数据展示
    private void getdownloadUrl(final String appID) {
        // Without a stored user id no request is made, and 292 is posted at once.
        final String userid = shareUtil.GetContent("userid");
        if (userid != null) {
            try {
                // For appID "12" and user id "7" the body is "&appID=12&memberid=7".
                final String content = "&appID=" + appID + "&memberid=" + userid;
                Log.d("跳转下载APP的界面上传的信息：：", content);
                final HttpUtils httpUtils = new HttpUtils();
                MainActivity.cachedThreadPool.execute(new Runnable() {

                    @Override
                    public void run() {

                        result = httpUtils.SendPost("http://www.taskserver.example/api/app.aspx?action=start", content);
                        Log.d("跳转下载返回的结果：", result);
                        // A null or empty reply maps to 290. Any other reply goes to 273 even if
                        // the thumbnail step below fails.
                        if (result != null && !result.equals("")) {
                            try {// 缩略图在这里加载，不占用界面线程
                                String thumb = new JSONObject(result).getString("thumb");
                                // A thumb without "http:" is treated as a path on the same server
                                // and prefixed with its base address, so "/img/a.png" becomes that
                                // base plus "/img/a.png".
                                if (!thumb.contains("http:")) {
                                    thumb = "http://www.taskserver.example" + thumb;
                                }
                                bitmap = HttpUtils.GetLocalOrNetBitmap(thumb);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Message msg = new Message();
                            msg.what = 273;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = 290;
                            handler.sendMessage(msg);
                        }

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            handler.sendEmptyMessage(292);// 没有登录，无法获取
        }
    }

    // 获取次日存活率
    private void getExclusUrl(final String appKey) {
        // A stored token is required; without one, 292 is posted and nothing is sent.
        if (shareUtil.GetContent("token") != null) {
            final String token = shareUtil.GetContent("token");
            try {
                final String content = "&appKey=" + appKey + "&token=" + token;
                Log.d("获取次日留存率上传的信息：", "&appKey=" + appKey);
                final HttpUtils httpUtils = new HttpUtils();
                MainActivity.cachedThreadPool.execute(new Runnable() {

                    @Override
                    public void run() {

                        exclusResult = httpUtils.SendPost("http://www.taskserver.example/api/app.aspx?action=exclus",
                                content);
                        Log.d("获取次日留存率返回的结果：", exclusResult);
                        if (exclusResult != null && !exclusResult.equals("")) {
                            Message msg = new Message();
                            msg.what = 291;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = 292;
                            handler.sendMessage(msg);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            handler.sendEmptyMessage(292);// 没有登录，无法获取
        }
    }

    // 判断是否安装
    public boolean checkPackage(String packageName) {
        // Null or empty names count as not installed without querying the PackageManager.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            // getApplicationInfo throws NameNotFoundException for an unknown package. Passing that
            // check still needs a launch intent, so a package with no launchable activity returns
            // false.
            getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return getPackageManager().getLaunchIntentForPackage(packageName) != null;// 能打开才算已安装
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /*
     * 检查网络连接，可用时下载应用
     */
    private void downloadApp(String url, String name, String packageName, Bitmap bitmap) {
        // getActiveNetworkInfo returns null when there is no active network, which the null check
        // below covers.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // The thumbnail loaded by the worker thread is passed along and may be null.
            DownloadAppTask task = new DownloadAppTask(this, name, packageName, activity, bitmap);
            task.execute(url);
            spotsDialog.dismiss();
        } else {
            Toast.makeText(Testactivity.this, "无可用的网络!", Toast.LENGTH_SHORT).show();
        }
    }

}
