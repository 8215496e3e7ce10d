/*
 * Sends GET and POST requests with string parameters, each on its own new thread, and reports the
 * outcome to a ResponseCallback on the main thread. get appends URL-encoded parameters to the URL
 * as a query; post writes them as a form-encoded body. Both treat only HTTP 200 as success, read
 * the body through readResponse, and post a message to the shared handler, whose what value
 * selects onSuccess or onError. Any other status or any exception sends a fixed error text
 * instead. A single shared instance comes from getInstance.
 */
package ce.com.cenewbluesdk.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Singleton; each request builds its own query or body, and its message carries its own callback
 * and response, so requests running at the same time do not mix.
 */
public class HttpClient {

    /**
     * Message what values: 0 routes to onSuccess, 1 to onError; they must differ or every error
     * would be delivered as a success.
     */
    int successWhat = 0;
    int errorWhat = 1;

    /**
     * Holder class: the JVM creates the instance when this class is first initialised, which
     * happens on the first get call, without explicit locking.
     */
    public static class InstanceHolder{
        private final static HttpClient instance = new HttpClient();

        private InstanceHolder(){}

        public static HttpClient get(){
            return instance;
        }
    }

    public static HttpClient getInstance(){
        return InstanceHolder.get();
    }

    /**
     * Bound to the main looper, so callbacks run on the UI thread; what 0 means success, 1 error,
     * obj holds the request's callback and response, and nothing is called when callback is null.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj must be a two-element Object[] of callback then response, as every
            // obtainMessage call in this class builds it.
            ResponseCallback callback = (ResponseCallback) ((Object[]) msg.obj)[0];
            String response = (String) ((Object[]) msg.obj)[1];
            if (msg.what == successWhat && callback != null) {
                callback.onSuccess(response);
            } else if (msg.what == errorWhat && callback != null) {
                callback.onError(response);
            }
        }
    };

    /**
     * Returns at once; the network work runs on a new thread per call. A null params map or a null
     * key or value throws inside the try and ends in onError.
     */
    public <T> void get(String url, Map<String, String> params, ResponseCallback<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                StringBuilder query = new StringBuilder();
                try {
                    for (String key : params.keySet()) {
                        // The first pair opens the query with "?" and later ones add "&", so {a=1,
                        // b=2} gives "?a=1&b=2", in the map's iteration order.
                        if (!TextUtils.isEmpty(query))
                            query.append("&");
                        else
                            query.append("?");
                        // URLEncoder escapes reserved characters and turns a space into "+", so "a
                        // b" becomes "a+b".
                        query.append(URLEncoder.encode(key, "UTF-8"));
                        query.append("=");
                        query.append(URLEncoder.encode(params.get(key), "UTF-8"));
                    }
                    //得到URL
                    URL realUrl = new URL(url + query.toString().trim());
                    //打开连接
                    HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
                    //设置参数
                    connection.setConnectTimeout(15 * 1000);
                    // Connecting and reading each time out after 15 seconds; a timeout throws and
                    // goes to the catch.
                    connection.setReadTimeout(15 * 1000);
                    //设置提交方法
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                    //连接
                    connection.connect();

                    //通过返回状态码，判断服务器连接成功才获取和解析服务器返回结果
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        System.out.println(connection.getResponseCode());
                        InputStream inputStream = connection.getInputStream();

                        //下面对获取到的输入流进行读取
                        // The message carries this request's own callback and response to the
                        // handler.
                        response = HttpClient.this.readResponse(inputStream);
                        handler.obtainMessage(successWhat, new Object[]{callback, response}).sendToTarget();

                    } else {
                        // Any status other than 200, including other 2xx codes, is reported as an
                        // error with fixed text, and the server body is not read.
                        response = "请求出错了";
                        handler.obtainMessage(errorWhat, new Object[]{callback, response}).sendToTarget();

                    }
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    response = "请求出错了";
                    handler.obtainMessage(errorWhat, new Object[]{callback, response}).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Same threading and reporting as get, but the parameters go in a form-encoded body rather
     * than the URL.
     */
    public void post(String url, Map<String, String> params, ResponseCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                StringBuilder body = new StringBuilder();
                try {
                    //得到URL
                    URL realUrl = new URL(url);
                    //打开连接
                    HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
                    //设置参数
                    connection.setConnectTimeout(15 * 1000);
                    connection.setReadTimeout(15 * 1000);
                    //设置提交方法
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                    // Unlike the query in get there is no leading "?": {a=1, b=2} gives "a=1&b=2".
                    for (String key : params.keySet()) {
                        if (!TextUtils.isEmpty(body))
                            body.append("&");
                        body.append(URLEncoder.encode(key, "UTF-8"));
                        body.append("=");
                        body.append(URLEncoder.encode(params.get(key), "UTF-8"));
                    }

                    // URLEncoder output is all ASCII, so the character count equals the byte count
                    // written below.
                    connection.setRequestProperty("Content-Length", "" + body.toString().length());


                    //post请求参数要放在http正文内，因此需要设为true
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    // Method, headers and output flags must be set before connect, since they
                    // cannot change once the connection is open.
                    connection.connect();
                    OutputStream os = connection.getOutputStream();
                    // An empty map writes nothing, but the stream is still opened and closed, so
                    // the POST goes out with an empty body.
                    if (!TextUtils.isEmpty(body.toString()))
                        os.write(body.toString().getBytes());
                    // Closing the stream finishes the request body before getResponseCode waits
                    // for the reply.
                    os.close();

                    //通过返回状态码，判断服务器连接成功才获取和解析服务器返回结果
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        System.out.println(connection.getResponseCode());
                        InputStream inputStream = connection.getInputStream();

                        //下面对获取到的输入流进行读取
                        response = HttpClient.this.readResponse(inputStream);
                        handler.obtainMessage(successWhat, new Object[]{callback, response}).sendToTarget();

                    } else {
                        response = "请求出错了";
                        handler.obtainMessage(errorWhat, new Object[]{callback, response}).sendToTarget();

                    }
                    connection.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                    response = "请求出错了";
                    handler.obtainMessage(errorWhat, new Object[]{callback, response}).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Each line gets a trailing "\n", so "a\r\nb" becomes "a\nb\n"; an IOException, such as a read
     * timeout, reaches the caller, which answers onError. Closing the reader also closes the stream.
     */
    private String readResponse(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();
        String line;
        BufferedReader br = null;
        try {
            // InputStreamReader here decodes with the platform default charset.
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
}
