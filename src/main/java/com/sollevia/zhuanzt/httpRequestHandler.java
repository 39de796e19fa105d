/*
 * Serves one accepted socket as a minimal HTTP responder for script requests that carry a callback
 * name. It reads lines until a blank line or end of stream and tests every line, not only the
 * first. For a line containing "callback" it writes a 200 header and then wraps a JSON answer in
 * the callback name taken by rcall_String. "download" and "depth" lines record an appkey through
 * request_text. "verification" checks the stored runtime and, once it is used up, calls getinfo,
 * which blocks until the server answers and posts a toast code to a handler on the main looper.
 * The streams and socket are closed when the loop ends.
 */
package com.sollevia.zhuanzt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.example.utils.HttpUtils;
import com.example.utils.ShareUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模拟请求响应
 ***/

public class httpRequestHandler implements Runnable {
    private Context context;
    private ShareUtil shareUtil;
    private String appkey;
    static final String CRLF = "\r\n";// 回车换行
    Socket socket;
    InputStream input;
    OutputStream output;
    public Handler mHandler;
    BufferedReader br;
    /**
     * Holds the last value parsed by request_text, which is also what it returns.
     */
    String defineId = "";
    private String result = null;
    private String submitResult = null;
    /**
     * Defaults to 100. With no stored "runtime" the verification check therefore sees a positive
     * value and refuses.
     */
    private long time = 100;
    private boolean isStart = false;

    public httpRequestHandler(Context context, Socket socket) throws Exception {
        this.socket = socket;
        input = socket.getInputStream();
        output = socket.getOutputStream();
        br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        this.context = context;
        shareUtil = new ShareUtil(context);
    }

    @Override
    public void run() {
        // Gives this thread a Looper. The quit call below ends it first, so the later loop()
        // returns right away.
        Looper.prepare();
        try {
            processRequest();

        } catch (Exception e) {
            // Any exception, including parse errors from the request line or the runtime value,
            // ends the request without a reply body.
            System.out.println(e);
            try {
                socket.close();// 出错时也关闭连接
            } catch (Exception e1) {
            }
        }
        Looper.myLooper().quit();// 请求已处理完，消息循环随即结束，线程随之退出
        Looper.loop();
    }

    private void processRequest() throws Exception {
        while (true) {
            String headerLine = br.readLine();
            System.out.println("The client request is " + headerLine);
            // readLine strips the line terminator, so the blank line that ends the HTTP header
            // reads as an empty string. That, or null at end of stream, ends the loop.
            if (headerLine == null || headerLine.equals(CRLF) || headerLine.equals("")) {
                break;
            } else {
                StringTokenizer s = new StringTokenizer(headerLine);
                s.nextToken();// 默认为GET 先不处理
                if (headerLine.contains("callback")) {
                    // One header is written per matching line. The keyword checks below are plain
                    // substring tests, so a line matching several words gets several callback
                    // bodies after that one header.
                    output.write(("HTTP/1.0 200 OK" + CRLF + "Content-Type: application/javascript; charset=utf-8" + CRLF
                            + CRLF).getBytes());
                    if (headerLine.contains("start")) {
                        // 返回js
                        System.out.println("---Send?" + rcall_String(headerLine) + "({success:true})");
                        output.write((rcall_String(headerLine) + "({success:true})").getBytes());
                        System.out.println("---?" + rcall_String(headerLine).getBytes());
                    }

                    if (headerLine.contains("download")) {
                        // 请求写入appkey
                        appkey = request_text(headerLine, 0);
                        // 返回js
                        System.out.println("---Send?" + rcall_String(headerLine) + "({success:true})");
                        output.write((rcall_String(headerLine) + "({success:true})").getBytes());
                    }
                    if (headerLine.contains("depth")) {
                        // 请求写入appkey
                        appkey = request_text(headerLine, 2);
                        isStart = true;
                        // 返回js
                        System.out.println("---Send?" + rcall_String(headerLine) + "({success:true})");
                        output.write((rcall_String(headerLine) + "({success:true})").getBytes());
                    }

                    if (headerLine.contains("verification")) {
                        String appkey1 = request_text(headerLine, 1);
                        System.out.println("用户体验时间" + appkey1 + "**********");
                        if (appkey1 != null) {
                            if (shareUtil.GetContent("runtime") != null) {
                                // "runtime" must be a decimal string. Otherwise parseLong throws
                                // NumberFormatException, which run catches before closing the
                                // socket.
                                time = Long.parseLong(shareUtil.GetContent("runtime"));
                            }
                            System.out.println("用户体验时间" + shareUtil.GetContent("runtime"));
                            // The server is asked only when the stored runtime is zero or below. A
                            // positive value gets the 293 toast and a failure answer instead.
                            if (time <= 0) {
                                getinfo(appkey1);// 等到服务器的应答
                                // The check relies on getinfo blocking, so submitResult holds this
                                // request's reply. A reply that contains "success" but is not JSON
                                // makes the constructor throw out of processRequest, so no
                                // callback body is written.
                                if (submitResult != null && submitResult.contains("success")
                                        && new JSONObject(submitResult).optString("success").equals("true")) {
                                    // 返回js
                                    System.out.println("---Send?2" + rcall_String(headerLine)
                                            + "({\"success\":\"true\",\"tips\":\"成功\"})");
                                    output.write((rcall_String(headerLine)
                                            + "({\"success\":\"true\",\"tips\":\"成功\"})").getBytes());
                                } else {
                                    output.write((rcall_String(headerLine)
                                            + "({\"success\":\"false\",\"tips\":\"验证失败\"})").getBytes());
                                }
                            } else {
                                handler.sendEmptyMessage(293);// 提示在主线程显示
                                output.write((rcall_String(headerLine) + "({\"success\":\"false\",\"tips\":\"时间没达到\"})")
                                        .getBytes());
                            }
                        }
                    }
                }
            }
        }
        try {
            output.close();
            br.close();
            socket.close();
        } catch (Exception e) {
        }

    }

    /**
     * Bound to the main looper so the toasts run on the UI thread, although processRequest runs on
     * a worker. 291 reports the server reply, 293 a runtime that has not reached zero, and 292 an
     * empty or null reply.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            Log.d("msg.what*********8", msg.what + "");
            switch (msg.what) {
                case 291:
                    try {
                        JSONObject js = new JSONObject(submitResult);
                        if (js.getString("success").equals("true")) {
                            Toast.makeText(context, js.getString("tips"), Toast.LENGTH_SHORT).show();
                            // On success two toasts are queued: the server's tips, then a fixed
                            // success text.
                            Toast.makeText(context, "任务成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, js.getString("tips"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 293:
                    Toast.makeText(context, "体验时间没有达到哦！请继续体验。", Toast.LENGTH_SHORT).show();
                    break;
                case 292:
                    // 获取失败
                    Toast.makeText(context, "获取数据失败，请检查网络", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Submits the POST to the shared pool and blocks on the Future. The pooled task also posts 291
     * or 292, so the toast and the JSON reply written by processRequest both come from the same
     * submitResult. Exceptions from get() are only printed.
     */
    private void getinfo(final String appkey) {
        try {
            String inputstring = "&appKey=" + appkey;
            final String content = inputstring;
            final HttpUtils httpUtils = new HttpUtils();
            MainActivity.cachedThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    submitResult = httpUtils.SendPost("http://www.taskserver.example/api/Verification.aspx?action=start",
                            content);
                    Log.d("服务器返回的结果：", submitResult);
                    if (submitResult != null && !submitResult.equals("")) {
                        Message msg = new Message();
                        msg.what = 291;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 292;
                        handler.sendMessage(msg);
                    }
                }
            }).get();// 应答到了才返回

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example for a mode other than 0: "GET /v?js1&key=42&x=1" splits on '&' into a second segment
     * "key=42", which yields "42". A line without enough separators throws
     * ArrayIndexOutOfBoundsException up to run.
     */
    private String request_text(String str, int type) {
        String s;
        if (type == 0) {
            String[] stxt = str.split("=");
            s = stxt[1];
            s = s.replace("&", "");
            defineId = s.replace("_", "");
        } else {
            String[] stxt = str.split("&");
            String tString = stxt[1];
            String[] s1 = tString.split("=");
            s = s1[0];
            String wrod2 = s1[1];
            defineId = wrod2;
        }
        return defineId;
    }

    /**
     * Appends '@' as an end marker and scans until the character after the index is that marker.
     * At each "js" it copies characters up to the next space, so each occurrence adds its own
     * copy. Example: "GET /start?callback=jsonp123 HTTP/1.1" returns "jsonp123".
     */
    private String rcall_String(String s) {
        String callback;
        String line;
        line = s + "@";
        callback = "";
        int i = 0;
        while (true) {
            if (line.charAt(i + 1) == '@') {
                break;
            }
            if (line.charAt(i) == 'j' && line.charAt(i + 1) == 's') {
                for (int j = i; line.charAt(j) != ' '; j++) {
                    callback += line.charAt(j);
                }
            }
            i++;
        }
        return callback;
    }

    /**
     * Only the byte count each read reports is written, and neither stream is closed here.
     */
    private static void sendBytes(FileInputStream fis, OutputStream os) throws Exception {
        // Construct a 1K buffer
        byte[] buffer = new byte[1024];
        int bytes = 0;
        // Copy requested file into the socket's output stream.
        while ((bytes = fis.read(buffer)) != -1) {
            os.write(buffer, 0, bytes);
        }
    }

    /**
     * The suffix tests are case-sensitive, so only lowercase ".htm" and ".html" map to
     * "text/html".
     */
    private static String contentType(String fileName) {
        if (fileName.endsWith(".htm") || fileName.endsWith(".html")) {
            return "text/html";
        } else {
            return "fileName";
        }
    }

}
