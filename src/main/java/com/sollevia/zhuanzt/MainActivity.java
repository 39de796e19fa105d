/*
 * Entry activity that routes the app according to how it was launched. On an ACTION_VIEW launch
 * with a stored userid, it reads the "type" query parameter of the data URI, saves any needed
 * values in ShareUtil, opens the matching screen and finishes itself; any other action goes to
 * RegisterActivity. onCreate also starts crash reporting, JPush and StrictMode, registers itself
 * with ActManage and restarts MyService. A message receiver is registered in onCreate and
 * unregistered in onDestroy, while isForeground tracks whether the activity is resumed.
 */
package com.sollevia.zhuanzt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Window;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;

import com.example.jpushdemo.ExampleUtil;
import com.example.sportsdialogdemo.dialog.SpotsDialog;
import com.example.utils.ActManage;
import com.example.utils.ShareUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends InstrumentedActivity {
	/**
	 * Public static fixed pool of five threads, shared by any class that submits work to it.
	 */
	public static final ExecutorService cachedThreadPool = Executors.newFixedThreadPool(5);
	ServerSocket server_socket;
	int port = 11111;
	MainActivity activity = this;
	private ShareUtil shareUtil;
	private String type = null;
	private String parentID = null;
	private String typeName = null;
	private String SiteUrl = null;
	private String appID = null;
	private String appKey = null;
	private String userid = null;
	private String token=null;
	SpotsDialog spotsDialog;
	
	  //for JPush=================================
    private MessageReceiver mMessageReceiver;

    /**
     * MessageReceiver handles only broadcasts carrying exactly this action string.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    public static final String KEY_TITLE = "title";

    /**
     * True between onResume and onPause; being static, it reflects whichever MainActivity instance
     * changed state last.
     */
    public static boolean isForeground = false;
  //for JPush=================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置小标题不显示
		// 腾讯Bugly统计错误
		CrashReport.initCrashReport(MainActivity.this, "YOUR_BUGLY_APP_ID", false);
		setContentView(R.layout.activity_main);
		//for JPush============================
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        registerMessageReceiver();
        //for JPush============================
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		// penaltyDeath means any leaked SQLite or Closeable object detected in the process kills
		// it, rather than only logging.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects()
				.detectLeakedClosableObjects().penaltyLog().penaltyDeath()
				.build());
		ActManage.AddActivity("MainActivity", MainActivity.this);
				Intent sintent = new Intent(MainActivity.this, MyService.class);
				// Stopping first forces MyService through onDestroy and a fresh onStart, so it
				// rereads the task package and time from ShareUtil and rebinds its port.
				stopService(sintent);// 先停止再重新启动服务
				startService(sintent);
		init();
		shareUtil=new ShareUtil(MainActivity.this);
		// token is loaded only when a userid is stored; otherwise userid stays null and
		// getUrlData's VIEW branch opens nothing.
		if(shareUtil.GetContent("userid")!=null){
			userid=shareUtil.GetContent("userid");
			token=shareUtil.GetContent("token");
		}
		getUrlData();	
	}

	private void getUrlData() {
		Intent i_getvalue = getIntent();
		String action = i_getvalue.getAction();
		// A VIEW launch with no stored user, no data URI or an unrecognised type leaves this
		// activity open on activity_main.
		if (Intent.ACTION_VIEW.equals(action)) {
			if (userid != null && !userid.equals("")) {
				Uri uri = i_getvalue.getData();
				if (uri != null) {
					// Example: a URI ending in ?type=app&name=com.x starts StartTask with typeName
					// "com.x" and closes this screen.
					type = uri.getQueryParameter("type");
					System.out.println("用户点击的类型：" + type);
					if ("register".equals(type)) {// 获得邀请码的用户解析是否有参数
						parentID = uri.getQueryParameter("parentid");
						// Kept under "parentID" in ShareUtil as well as sent as an extra to
						// RegisterActivity.
						shareUtil.SetContent("parentID", parentID);// 保存邀请码
						Intent intent = new Intent();
						intent.setClass(MainActivity.this,
								RegisterActivity.class);
						intent.putExtra("parentID", parentID);
						startActivity(intent);
						this.finish();
					} else if ("app".equals(type)) {// 跳转到做任务的页面
						typeName = uri.getQueryParameter("name");// 获得应用包名
						System.out.println("跳转到做任务赚钱-----：" + typeName);
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, StartTask.class);
						intent.putExtra("typeName", typeName);
						startActivity(intent);
						this.finish();
					} else if ("share".equals(type)) {// 跳转到分享首页
						SiteUrl = uri.getQueryParameter("url");// 获得首页连接
						System.out.println("跳转到分享界面-----：" + SiteUrl);
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, Share_Main.class);
						intent.putExtra("SiteUrl", SiteUrl);
						startActivity(intent);
						this.finish();
					} else if ("http".equals(type)) {
						// 注册防做假刷任务服务
						Intent sintent = new Intent(this, MyService.class);
						// Restarts MyService the same way onCreate does, then closes without
						// opening any screen.
						stopService(sintent);// 先停止再重新启动服务
						startService(sintent);
						this.finish();
					} else if ("download".equals(type)) {// 跳转到下载界面
						appID = uri.getQueryParameter("appid");// 获得应用ID
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, Testactivity.class);
						intent.putExtra("appID", appID);
						intent.putExtra("type_text", "download");
						startActivity(intent);
						this.finish();
					} else if ("exclus".equals(type)) {// 获得专属ID
						appKey = uri.getQueryParameter("appkey");
						// The app key reaches Testactivity only through ShareUtil under "appKey1";
						// no intent extra carries it.
						shareUtil.SetContent("appKey1", appKey);
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, Testactivity.class);
						intent.putExtra("type_text", "exclus");
						startActivity(intent);
						this.finish();
					} 
				} 
			}
		} else {
			// Any non-VIEW launch, such as from the launcher, always goes to RegisterActivity with
			// From set to "app", even when a userid is stored.
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, RegisterActivity.class);
			intent.putExtra("From", "app");
			startActivity(intent);
			this.finish();
		}
	}

	private void init() {
		// onCreate has already called JPushInterface.init before this, so initialisation runs
		// twice.
		JPushInterface.init(this);
	}

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }
    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }
    @Override
    protected void onDestroy() {
    	// Pairs with registerMessageReceiver in onCreate; unregistering a receiver that was never
    	// registered throws IllegalArgumentException.
    	unregisterReceiver(mMessageReceiver);
    	super.onDestroy();
    }
    
    //for JPush=============================
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Priority only affects ordering for ordered broadcasts.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);    // 设置优先级
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String message = intent.getStringExtra(KEY_MESSAGE);
                String extras = intent.getStringExtra(KEY_EXTRAS);
                StringBuilder showMsg = new StringBuilder();
                showMsg.append("message : " + message + "\n");
                // The extras line is appended only when ExampleUtil.isEmpty reports extras as
                // non-empty.
                if (!ExampleUtil.isEmpty(extras)) {
                    showMsg.append("extras : " + extras + "\n");
                }
            }
        }
    }
}
