package com.sollevia.zhuanzt;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.example.utils.ShareUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class MyService extends Service {
	private ShareUtil shareUtil;
	private int time = 1000;
	private boolean isShow = true;
	/**
	 * Static, so it is shared across instances; each start sets it true, and task completion sets
	 * it false, which also ends the timer loop.
	 */
	public static boolean runing = false;
	private volatile boolean destroyed = false;// 本实例已停止，它的计时线程随之结束
	private String pageName = null;
	public int mtime = 0;
	public int time2 = 0;
	MainActivity activity;
	volatile ServerSocket server_socket;
	Thread server_thread;// 接受连接的线程：它结束后端口才真正放开
	int port = 11111;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// 启动服务器
				server_thread = new Thread(new Runnable() {

					@Override
					public void run() {
						Looper.prepare();
						  try{
						        // Bound only to the loopback address with a backlog of 50, so only
						        // processes on the device can connect.
						        server_socket = new ServerSocket(port, 50,
						                InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
						        // If onDestroy ran before this assignment, it saw null and closed
						        // nothing; closing here makes accept throw so the thread exits.
						        if (destroyed) {// 绑定之前服务已停止
						        	server_socket.close();
						        }
						        System.out.println("httpServer running on port " +  
						                server_socket.getLocalPort());  
						        while(true) {  
						            // Blocks until a client connects; closing server_socket from
						            // onDestroy makes it throw IOException, which ends this loop.
						            Socket socket = server_socket.accept();  
						            System.out.println("New connection accepted " +  
						                    socket.getInetAddress() +":"+socket.getPort());  
						  
						            try {  
						            httpRequestHandler request = new httpRequestHandler(getApplicationContext(), socket);  
						            Thread thread = new Thread(request);  
						            thread.start();   
						            }  
						            catch(Exception e) {   
						            System.out.println(e);  
						            }  
						        }  
						    }  
						    catch (IOException e) { 
						        System.out.println(e); 
						    	Looper.myLooper().quit();// 端口已关闭或被占用，线程随之结束
						    	Looper.loop();
						    } 
					}
				});
				server_thread.start();
		shareUtil = new ShareUtil(getApplicationContext());
		if (shareUtil.GetContent("package") != null
				&& shareUtil.GetContent("time") != null) {// 判断共享文件中是否有做任务的包名和时间
			pageName = shareUtil.GetContent("package");
			// A stored time that is not an integer throws NumberFormatException out of onStart.
			time2 = Integer.parseInt(shareUtil.GetContent("time"));
		}
		Log.d("Service--*******************888>", pageName + "试玩时间" + time2);
		runing = true;// 应用线程中的循环判断标记符
		// 每隔1秒检查一次当前前台应用
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();   
				// Posts one message every time milliseconds (1000) until the task finishes or this
				// instance is destroyed.
				while (runing && !destroyed) { 
					Message msg = new Message();
					msg.obj = 1;
					msg.what = 2;
					handler.sendMessage(msg);
					try {
						Thread.sleep(time);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				Looper.myLooper().quit();// 计时结束，线程随之结束
				Looper.loop();  
			}
		}.start();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Created at field initialisation on the service's main thread, so handleMessage and the
	 * toasts run on the main looper.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 2 && !destroyed) {
				String haha = checkApplication();
				// Example: with time2 30, thirty ticks with the task app on top bring it to 0,
				// saving "0" under "runtime"; if pageName is null, every tick takes the else
				// branch.
				if (haha.equals(pageName)) {
					time2--;
					Log.d("ssssss", haha + "    " + pageName + "   time:"
							+ time2);
					// isShow makes the start toast appear only on the first matching tick of this
					// instance.
					if (isShow) {
						Toast.makeText(getApplicationContext(),
								"亲，任务开始了，请不要离开界面哦", Toast.LENGTH_SHORT).show();
						isShow = false;
						Log.e("info", haha + "");
					}
					if (time2 <= 0) {
						shareUtil.SetContent("runtime", time2 + "");
						Toast.makeText(getApplicationContext(), "任务完成",
								Toast.LENGTH_SHORT).show();
						runing = false;
					}
				}
				else {// 在做任务其间离开当前页面，保存当前的时间
					shareUtil.SetContent("runtime", time2 + "");
				}
			}
		}

	};

	/**
	 * 获得当前前台应用的包名称
	 * 
	 * @return 返回包名称
	 */
	public String checkApplication() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Reads the top activity of the most recent running task.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String packageName = cn.getPackageName();
		return packageName;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		try {// 释放端口，等接受连接的线程结束，重新启动的服务才能再绑定
			if (server_socket != null) {
				server_socket.close();
			}
			// Waits until the accept thread has exited, so the port is released before a restarted
			// service tries to bind it.
			server_thread.join();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

}
