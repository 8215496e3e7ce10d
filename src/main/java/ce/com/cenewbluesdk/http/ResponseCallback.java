/*
 * Receives a request's response text, or error text, from HttpClient on the main thread.
 */
package ce.com.cenewbluesdk.http;

public interface ResponseCallback<T> {

    void onSuccess(String response);

    void onError(String response);

}
