/*
 * Starts the app by registering or logging in this device with a remote service, using the phone's
 * IMEI as its identity or, without one, its ANDROID_ID. init picks the path: with no stored
 * "userid" it posts a registration, which on success saves the id and token and then logs in;
 * otherwise it logs in at once. Each request runs on the shared thread pool, stores the raw reply
 * in the result field and posts a message code to a main-thread Handler, which parses the reply. A
 * successful login starts a version check, stores the token and sets the JPush alias through
 * mHandler, whose callbacks retry after a timeout.
 */
package com.sollevia.zhuanzt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.sharesdk.framework.ShareSDK;

import com.example.jpushdemo.ExampleUtil;
import com.example.sportsdialogdemo.dialog.SpotsDialog;
import com.example.utils.ActManage;
import com.example.utils.HttpUtils;
import com.example.utils.ShareUtil;
import com.example.utils.UserBean;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
    /**
     * Static, so every instance shares it; at most five requests run at once and any extra ones
     * wait in the queue.
     */
    public static final ExecutorService cachedThreadPool = Executors
	    .newFixedThreadPool(5);
    private Gson gson;
    private UserBean userbean;
    private Button register_back;
    private ShareUtil shareUtil;
    SpotsDialog spotsDialog;
    private Boolean isLogin = false;
    private String userid;
    private String deviceID = null;
    /**
     * Written by a pool thread and read by the handlers after its message arrives; each request
     * overwrites it, so a handler reads whichever reply was stored last.
     */
    private String result = null;
    private String parentID = null;
    private String type = null;
    /**
     * Stays null until a login succeeds, so a tap on register_back before then sends token=null.
     */
    private String token = null;
    private TextView version_text;
    int port = 11111;
    ServerSocket server_socket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.register_activity);
	ActManage.AddActivity("MainActivity", this);
	shareUtil = new ShareUtil(RegisterActivity.this);
	gson = new Gson();
	userbean = new UserBean();
	init();

    }

    private void getVersion() {
	try {
	    // userid is the value loaded in init or the one set by saveLoginInfo after a registration.
	    final String content = "action=version&memberid=" + userid
		    + "&DeviceType=anzhuo";
	    final HttpUtils httpUtils = new HttpUtils();
	    cachedThreadPool.execute(new Runnable() {
		@Override
		public void run() {
		    result = httpUtils
			    .SendPost(
				    "http://www.service-host.example/api/often.aspx?",
				    content);
		    Log.d("版本信息：", String.valueOf(result));
		    // A null or empty reply posts nothing, so the user sees neither an update prompt nor
		    // an error.
		    if (result != null && !result.equals("")) {
			Message msg = new Message();
			msg.what = 0x66636;
			handler.sendMessage(msg);
		    }
		}
	    });
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /* 退出提示 */
    private boolean isExit = false;
    /**
     * Fires 2000 ms after the first back press and clears the flag, which closes the window for a
     * second press.
     */
    Handler exitHandler = new Handler() {
	public void handleMessage(android.os.Message msg) {
	    super.handleMessage(msg);
	    isExit = false;
	}
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back never finishes the activity directly; the event is consumed and exit decides whether to
	// quit.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    exit();
	    return false;
	} else {
	    return super.onKeyDown(keyCode, event);
	}
    }

    /**
     * The first press sets the flag, shows a toast and schedules the reset; a second press inside
     * those two seconds shows the home screen and then ends the process with System.exit(0).
     */
    public void exit() {
	if (!isExit) {
	    isExit = true;
	    Toast.makeText(getApplicationContext(), "再按一次退出程序",
		    Toast.LENGTH_SHORT).show();
	    // 利用handler延迟发送更改状态信息
	    exitHandler.sendEmptyMessageDelayed(0, 2000);
	} else {
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    startActivity(intent);
	    System.exit(0);
	}
    }

    private void getData() {
	// Expects a "From" extra on the intent; parentID is only read when that extra equals "wap".
	if (getIntent().getStringExtra("From").equals("wap")) {
	    parentID = getIntent().getStringExtra("parentID");
	}
    }

    private void init() {
	TelephonyManager tm = (TelephonyManager) this
		.getSystemService(Context.TELEPHONY_SERVICE);
	deviceID = tm.getDeviceId();
	if (deviceID == null) {// 没有电话功能的设备没有 IMEI，改用设备的 ANDROID_ID
	    deviceID = Settings.Secure.getString(getContentResolver(),
		    Settings.Secure.ANDROID_ID);
	}
	register_back = findViewById(R.id.register_back);
	version_text = findViewById(R.id.version_text);
	version_text.setText(getThisVersion());
	userid = shareUtil.GetContent("userid");
	register_back.setOnClickListener(clickListener);
	System.out.println("1userid=" + userbean.getUserid());
	if (shareUtil.GetContent("userid") == null) {
	    getRegister();
	} else {
	    login();
	}
    }

    private void getRegister() {
	spotsDialog = new SpotsDialog(RegisterActivity.this, "正在注册...");
	spotsDialog.show();
	try {
	    // Every value is URL-encoded as UTF-8. Identify and DeviceCode both carry deviceID, while
	    // ParentID and isBreak are fixed at "0".
	    final String content = "action=start&Identify="
		    + URLEncoder.encode(deviceID, "utf-8") + "&DeviceType="
		    + URLEncoder.encode("android", "utf-8") + "&ParentID="
		    + URLEncoder.encode("0", "utf-8") + "&DeviceCode="
		    + URLEncoder.encode(deviceID, "utf-8") + "&isBreak="
		    + URLEncoder.encode("0", "utf-8");
	    Log.d("注册上传的信息:", content);
	    final HttpUtils httpUtils = new HttpUtils();
	    cachedThreadPool.execute(new Runnable() {
		@Override
		public void run() {
		    result = httpUtils.SendPost(
			    "http://www.service-host.example/API/Register.aspx?",
			    content);
		    // the response carries the user's token, so only its size is logged
		    Log.d("用户注册返回的信息：", result == null ? "null"
			    : result.length() + " chars");
		    // Any non-empty reply goes to 0x111 for parsing; a null or empty reply goes to 0x122,
		    // which shows the failure toast.
		    if (result != null && !result.equals("")) {
			Message msg = new Message();
			msg.what = 0x111;
			handler.sendMessage(msg);
		    } else {
			Message msg = new Message();
			msg.what = 0x122;
			handler.sendMessage(msg);
		    }
		}
	    });
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Created during construction on the main thread, so its messages are handled there and it can
     * touch views and show toasts.
     */
    private Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case 0x111:
		spotsDialog.dismiss();
		try {
		    // If the reply is not valid JSON, the catch re-posts 0x122; that case dismisses the
		    // already-dismissed dialog again and shows the failure toast.
		    userbean = gson.fromJson(result, UserBean.class);
		} catch (JsonParseException e) {// 应答不是 JSON，按注册失败处理
		    sendEmptyMessage(0x122);
		    break;
		}
		// The id and token are saved before login, so the next start skips registration. When
		// success is false, the only feedback is a toast, shown when tips is "0", and no login
		// follows.
		if (userbean.getSuccess()) {
		    Toast.makeText(RegisterActivity.this, "注册成功！",
			    Toast.LENGTH_SHORT).show();
		    saveLoginInfo();
		    login();
		} else {
		    if (userbean.getTips().equals("0")) {
			Toast.makeText(RegisterActivity.this, "此帐号已存在，可直接登录",
				Toast.LENGTH_SHORT).show();
		    }
		}
		break;
	    case 0x122:
		spotsDialog.dismiss();
		Toast.makeText(RegisterActivity.this, "注册失败！",
			Toast.LENGTH_SHORT).show();
		break;
	    case 0x66636:
		if (result != null) {
		    try {
			JSONObject json = new JSONObject(result);
			Log.d("eeee",
				Float.valueOf(json.getString("version")) + "");
			// Both versions are compared as floats; for example, installed "1.2" against server
			// "1.3" gives 1.2 < 1.3, so the dialog opens.
			if (Float.valueOf(getThisVersion()) < Float.valueOf(json
				.getString("version"))) {
			    Log.d("eeee",
				    Float.valueOf(json.getString("version"))
					    + "");
			    final HintDialog mDialog = new HintDialog(
				    RegisterActivity.this);
			    // Only the download button is shown, because cancel is hidden. The click parses
			    // result again at that moment, opens its "deposit" link in a browser and finishes
			    // this activity.
			    mDialog.showDialog(R.layout.confirm_dialog,
				    new HintDialog.IHintDialog() {
					@Override
					public void showWindowDetail(
						Window window) {

					    TextView txvTitle = window
						    .findViewById(R.id.txvTitle);
					    TextView txvMess = window
						    .findViewById(R.id.txvmess);
					    txvTitle.setText("提示");
					    txvMess.setText("赚赚兔发现新的版本");
					    Button btnOK = window
						    .findViewById(R.id.btnOK);
					    btnOK.setText("下载新版本");
					    btnOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
						    try {
							JSONObject js = new JSONObject(
								result);

							mDialog.dismissDialog();
							Uri uri = Uri
								.parse(js
									.getString("deposit"));
							Intent it = new Intent(
								Intent.ACTION_VIEW,
								uri);
							startActivity(it);
							finish();
						    } catch (JSONException e) {
							e.printStackTrace();
						    }
						}
					    });
					    Button btncancel = window
						    .findViewById(R.id.btnCancle);
					    btncancel.setVisibility(View.GONE);
					}
				    });
			}

		    } catch (JSONException | NumberFormatException e) {// 版本号不是一个数时不提示更新
			e.printStackTrace();
		    }
		}
		break;
	    }
	}
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
	@Override
	public void onClick(View arg0) {
	    switch (arg0.getId()) {
	    // Opens the member page in a browser with the current userid and token as query
	    // parameters, then finishes this activity.
	    case R.id.register_back:
		Uri uri = Uri
			.parse("http://www.service-host.example/member/index.aspx?userid="
				+ userid + "&token=" + token);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
		finish();
		break;
	    }
	}
    };

    /**
     * Saves both values to ShareUtil so that later starts take the login path, and updates the
     * userid field that getVersion and the member page use.
     */
    private void saveLoginInfo() {
	shareUtil.SetContent("userid", userbean.getUserid());
	shareUtil.SetContent("token", userbean.getToken());
	userid = userbean.getUserid();
	System.out.println("userid = " + userbean.getUserid());
    }

    /**
     * Returns "1" when the package lookup throws; otherwise returns the manifest's versionName.
     */
    public String getThisVersion() {
	String versionName = "1";
	try {
	    PackageManager manager = this.getPackageManager();
	    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);

	    versionName = info.versionName;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return versionName;
    }

    private void login() {
	spotsDialog = new SpotsDialog(RegisterActivity.this, "正在登陆...");
	spotsDialog.show();
	try {
	    // Same body as registration, but without ParentID, so the device identity alone identifies
	    // the user.
	    final String content = "action=start&Identify="
		    + URLEncoder.encode(deviceID, "utf-8") + "&DeviceType="
		    + URLEncoder.encode("android", "utf-8") + "&DeviceCode="
		    + URLEncoder.encode(deviceID, "utf-8") + "&isBreak="
		    + URLEncoder.encode("0", "utf-8");
	    Log.d("登录上传的信息:", content);
	    final HttpUtils httpUtils = new HttpUtils();
	    cachedThreadPool.execute(new Runnable() {
		@Override
		public void run() {
		    result = httpUtils.SendPost(
			    "http://www.service-host.example/API/Login.aspx?",
			    content);
		    // the response carries the user's token, so only its size is logged
		    Log.d("用户登录返回的信息：", result == null ? "null"
			    : result.length() + " chars");
		    if (result != null && !result.equals("")) {
			Message msg = new Message();
			msg.what = 0x111;
			loginHandler.sendMessage(msg);
		    } else {
			Message msg = new Message();
			msg.what = 0x122;
			loginHandler.sendMessage(msg);
		    }
		}
	    });
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Same message codes as handler, but for the login reply. The failure path shows its own toast
     * and never falls back to registration.
     */
    private Handler loginHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case 0x111:
		spotsDialog.dismiss();
		try {
		    userbean = gson.fromJson(result, UserBean.class);
		} catch (JsonParseException e) {// 应答不是 JSON，按登录失败处理
		    sendEmptyMessage(0x122);
		    break;
		}
		// The order on success is: start the version check, store the token, then post the alias
		// request. A reply that parses but reports failure is sent to 0x122 like a network
		// failure.
		if (userbean.getSuccess()) {
		    Toast.makeText(RegisterActivity.this, "登录成功！",
			    Toast.LENGTH_SHORT).show();
		    getVersion();
		    token = userbean.getToken();
		    shareUtil.SetContent("token", token);
		    mHandler.sendMessage(mHandler.obtainMessage(
			    MSG_SET_ALIAS, userbean.getUserid()));
		} else {
		    sendEmptyMessage(0x122);
		}
		break;
	    case 0x122:
		spotsDialog.dismiss();
		Toast.makeText(RegisterActivity.this, "登录失败！",
			Toast.LENGTH_SHORT).show();
		break;
	    }
	}
    };

    @Override
    protected void onDestroy() {
	ShareSDK.stopSDK(this);
	super.onDestroy();
    }

    private static final String TAG = "JPush";
    /**
     * what codes for mHandler; their values only need to differ from each other.
     */
    private static final int MSG_SET_ALIAS = 1001;
    private static final int MSG_SET_TAGS = 1002;

    /**
     * Code 0 only logs. Code 6002 (a timeout, per its log text) posts the same alias again after
     * 60 000 ms, but only while the network is connected. Other codes are only logged, so no retry
     * happens.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

	@Override
	public void gotResult(int code, String alias, Set<String> tags) {
	    String logs;
	    switch (code) {
	    case 0:
		logs = "Set tag and alias success";
		Log.i(TAG, logs);
		break;
	    case 6002:
		logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
		Log.i(TAG, logs);
		// 延迟 60 秒来调用 Handler 设置别名
		if (ExampleUtil.isConnected(getApplicationContext())) {
		    mHandler.sendMessageDelayed(
			    mHandler.obtainMessage(MSG_SET_ALIAS, alias),
			    1000 * 60);
		} else {
		    Log.i(TAG, "No network");
		}
		break;
	    default:
		logs = "Failed with errorCode = " + code;
		Log.e(TAG, logs);
	    }

	}

    };

    /**
     * Mirrors mAliasCallback, except that a timeout posts MSG_SET_TAGS again carrying the tag set
     * it received.
     */
    private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

	@Override
	public void gotResult(int code, String alias, Set<String> tags) {
	    String logs;
	    switch (code) {
	    case 0:
		logs = "Set tag and alias success";
		Log.i(TAG, logs);
		break;
	    case 6002:
		logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
		Log.i(TAG, logs);
		// 延迟 60 秒来调用 Handler 设置标签
		if (ExampleUtil.isConnected(getApplicationContext())) {
		    mHandler.sendMessageDelayed(
			    mHandler.obtainMessage(MSG_SET_TAGS, tags),
			    1000 * 60);
		} else {
		    Log.i(TAG, "No network");
		}
		break;
	    default:
		logs = "Failed with errorCode = " + code;
		Log.e(TAG, logs);
	    }

	}

    };

    /**
     * The only place that calls JPush. The alias path passes null tags and the tags path passes a
     * null alias, and msg.obj must hold a String or a Set<String> to match. After login the alias
     * is the user id.
     */
    private final Handler mHandler = new Handler() {
	@Override
	public void handleMessage(android.os.Message msg) {
	    super.handleMessage(msg);
	    switch (msg.what) {
	    case MSG_SET_ALIAS:
		Log.d(TAG, "Set alias in handler.");
		// 调用 JPush 接口来设置别名。
		JPushInterface.setAliasAndTags(getApplicationContext(),
			(String) msg.obj, null, mAliasCallback);
		break;

	    case MSG_SET_TAGS:
		Log.d(TAG, "Set tags in handler.");
		// 调用 JPush 接口来设置标签。
		JPushInterface.setAliasAndTags(getApplicationContext(), null,
			(Set<String>) msg.obj, mTagsCallback);
		break;

	    default:
		Log.i(TAG, "Unhandled msg - " + msg.what);
	    }
	}
    };
}
