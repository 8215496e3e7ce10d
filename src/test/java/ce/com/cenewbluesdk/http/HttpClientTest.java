/*
 * Runs HttpClient against a local HttpServer whose /echo handler answers with the request method
 * and Content-Type header, then the query string or, when there is none, the body. Callbacks write
 * into one-element arrays, and await idles the main looper while polling them so that answers
 * delivered on the main thread arrive. The tests cover GET and POST encoding, two requests in
 * flight at once, and failure on a missing path and on a stopped server.
 */
package ce.com.cenewbluesdk.http;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] sent = exchange.getRequestBody().readAllBytes();
            // A GET carries its parameters in the query, so the body is echoed only when there is
            // no query.
            byte[] body = ("[" + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + "]\n"
                    + (query != null ? query : new String(sent, StandardCharsets.UTF_8)))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static String await(String[] answer) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, then returns whatever is there, which is null
        // if no answer came.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            Thread.sleep(10);
            // Runs callbacks posted to the main looper; without this, answers delivered there
            // would never land.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    private static ResponseCallback<Object> into(String[] answer) {
        return new ResponseCallback<Object>() {
            @Override
            public void onSuccess(String body) {
                answer[0] = "ok " + body;
            }

            @Override
            public void onError(String message) {
                answer[0] = "error " + message;
            }
        };
    }

    @Test
    public void getAndPostAnswerWithTheWholeBody() throws Exception {
        Map<String, String> params = Collections.singletonMap("a", "x y");
        String[] got = new String[1];
        HttpClient.getInstance().get(base + "/echo", params, into(got));
        // The space in "x y" is sent as "+"; the trailing newline is added by the client, since
        // the echo body ends without one.
        assertEquals("ok [GET application/json; charset=UTF-8]\na=x+y\n", await(got));
        String[] posted = new String[1];
        HttpClient.getInstance().post(base + "/echo", params, into(posted));
        assertEquals("ok [POST application/x-www-form-urlencoded; charset=UTF-8]\na=x+y\n", await(posted));
    }

    @Test
    public void requestsAtTheSameTimeAnswerTheirOwnCallbacks() throws Exception {
        String[] first = new String[1];
        String[] second = new String[1];
        HttpClient.getInstance().get(base + "/echo", Collections.singletonMap("n", "1"), into(first));
        // Both requests are started before either one is awaited.
        HttpClient.getInstance().post(base + "/echo", Collections.singletonMap("n", "2"), into(second));
        assertEquals("ok [GET application/json; charset=UTF-8]\nn=1\n", await(first));
        assertEquals("ok [POST application/x-www-form-urlencoded; charset=UTF-8]\nn=2\n", await(second));
    }

    @Test
    public void failedRequestsAnswerOnError() throws Exception {
        String[] missing = new String[1];
        HttpClient.getInstance().get(base + "/none", Collections.emptyMap(), into(missing));
        // A path with no handler gets a 404 from HttpServer, reported with the client's fixed
        // error text.
        assertEquals("error 请求出错了", await(missing));
        // With the server stopped, the connection is refused for POST and GET alike.
        server.stop(0);
        String[] refused = new String[1];
        HttpClient.getInstance().post(base + "/echo", Collections.emptyMap(), into(refused));
        assertEquals("error 请求出错了", await(refused));
        String[] refusedGet = new String[1];
        HttpClient.getInstance().get(base + "/echo", Collections.emptyMap(), into(refusedGet));
        assertEquals("error 请求出错了", await(refusedGet));
    }
}
