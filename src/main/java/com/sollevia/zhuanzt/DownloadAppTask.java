/*
 * Downloads an APK over HTTP in the background, saves it under an "app" folder on external
 * storage, shows progress in a notification, then opens the installer. onPreExecute builds the
 * notification and its tap target before any download runs. doInBackground then streams the
 * response body to disk while a side thread publishes the running byte count once a second. The
 * volatile fields size, max and whole are shared between the download loop and that side thread.
 * whole stays null until the loop ends, then tells the side thread whether to publish final
 * progress and start installation.
 */
package com.sollevia.zhuanzt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 使用 AsyncTask 来执行一个耗时的操作，然后你就不用等着操作完毕，就可以直接在UI线程上更新UI。
 * 一个异步任务由 3个泛型类型 AsyncTask <Params, Progress, Result> 和4个步骤 onPreExecute,
 * doInBackground, onProgressUpdate and onPostExecute 组成。
 **/
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class DownloadAppTask extends AsyncTask<String, Integer, Boolean> {
	Testactivity applicationDetails;
	Bitmap bitmap;

	// 通知和进度条有关的成员
	private NotificationManager manager;
	/**
	 * Compared with the HTTP status; any other code, redirects included, returns false without
	 * creating a file.
	 */
	private int RESULT_OK = 200;// 服务器连接成功响应码
	private NotificationCompat.Builder mBuilder;
	/**
	 * Every notify call uses the same id, so each update replaces the one notification instead of
	 * adding another.
	 */
	private int PROGRESS_ID = 1;

	private volatile int size = 0;// 已下载文件大小
	/**
	 * Server-reported length; getContentLength gives -1 when unknown, and it is overwritten with
	 * size once reading completes.
	 */
	private volatile int max;
	private volatile Boolean whole = null;// 下载结束前为 null，结束后表示文件是否下载完整
	private String appname,packageName;
	private Context context;

	public DownloadAppTask(Context context, String appname,
			String packageName, Testactivity appDetail, Bitmap bitmap) {
		super();
		applicationDetails = appDetail;
		this.appname = appname;
		this.packageName = packageName;
		this.context = context;
		this.bitmap = bitmap;
	}

	@Override
	protected Boolean doInBackground(String... urlinfo) {
		try {
			// Only the first URL is used; an IOException from connecting, writing or reading
			// becomes a false result.
			return downloadUrl(urlinfo[0]);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 开始下载文件的代码
	 * 
	 * @throws IOException
	 */
	private boolean downloadUrl(String myurl) throws IOException {
		URL url = new URL(myurl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.connect();
		int code = conn.getResponseCode();
		if (code == RESULT_OK) {
			max = 0;
			InputStream is = conn.getInputStream();
			// mkdir creates only the last directory level; if it fails, the FileOutputStream below
			// throws and the task returns false.
			final File dir = new File(Environment.getExternalStorageDirectory(), "/app");
			if (!dir.exists()) {
				dir.mkdir();
			}
			// This name must match the one built in onPreExecute, or the notification's install
			// intent points at another file.
			final File apk = new File(dir.getAbsolutePath(), "zwhl_freechannel" + appname + ".apk");
			OutputStream os = new FileOutputStream(apk);
			byte[] buffer = new byte[1000];
			max = conn.getContentLength();
			// 每秒发布一次进度，下载完整后安装应用
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Spins until the finally block sets whole, so the bar moves at most once a
					// second however fast the reads are.
					while (whole == null) {
						try {
							publishProgress(size);
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
					// whole is false when reading threw; then neither final progress nor
					// installation happens, and the notification keeps its last partial bar.
					if (whole) {
						publishProgress(max);
						installApp(apk);
					}
				}
			}).start();
			boolean read = false;
			try {
				for (;;) {
					int len = is.read(buffer);
					if (len == -1) {
						break;
					}
					os.write(buffer, 0, len);
					size += len;
				}
				os.flush();
				max = size;// 服务器没有给出长度时，以下载到的大小为准
				read = true;
			} finally {// 出错时也关闭文件和连接
				// Set first in the finally block so the progress thread stops polling; read is
				// true only if the loop reached end of stream.
				whole = read;
				os.close();
				is.close();
				conn.disconnect();
			}
			return true;
		} else {
			return false;
		}
	}

	// 当执行doInBackground()方法之前，会先执行onPreExecute()中。
	@Override
	@SuppressLint("NewApi")
	protected void onPreExecute() {
		// 创建通知对象
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle("文件下载").setContentText("正在下载  " + appname)
				.setLargeIcon(bitmap)
				.setSmallIcon(R.drawable.ic_launcher);
		Intent intent = null;
		// Tapping the notification launches the app if it is installed and has a launch intent;
		// otherwise it opens the downloaded APK with the package installer.
		if (GetAppState.isAppInstalled(context, packageName)) {
			PackageManager packageManager = context.getPackageManager();
			intent = packageManager.getLaunchIntentForPackage(packageName);
			if (intent == null) {
				System.out.println("APP not found!");
			}
		}
		if (intent == null) {// 没有安装，或安装的应用没有启动界面
			 intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.fromFile(new File(new File(Environment
		                .getExternalStorageDirectory(), "/app").getAbsolutePath(),
		                "zwhl_freechannel" + appname + ".apk")),
		                "application/vnd.android.package-archive");
		}
		 TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		 // The synthetic back stack makes Back from the tapped screen lead to MainActivity.
		 stackBuilder.addParentStack(MainActivity.class);
		 stackBuilder.addNextIntent(intent);
		 PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		 mBuilder.setContentIntent(resultPendingIntent);
	}

	// 当在doInBackground()方法中调用了publishProgress()方法之后，onProgressUpdate()方法就会很快被调用
	@Override
	protected void onProgressUpdate(Integer... values) {
		// Complete only after whole is set and the value reaches max; example: max 5000, final
		// publish 5000 shows the done text, while 3000 mid-download shows a 3000/5000 bar.
		if (whole != null && max <= values[0]) {// 没有长度时下载结束才算完成
			mBuilder.setContentText(appname + "  下载完成");
			// 移除进度条
			mBuilder.setProgress(0, 0, false);
		} else {
			mBuilder.setProgress(max, values[0], false);
		}
		manager.notify(PROGRESS_ID, mBuilder.build());
	}

	/**
	 * Runs on the progress thread, after the file is fully written and closed.
	 */
	private void installApp(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
