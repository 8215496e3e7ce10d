package ce.com.cenewbluesdk.b;

/**
 * HttpClient calls these on the main thread with the raw response text.
 */
public interface ResponseCallback<T> {

    void onSuccess(String abstractApiResult);

    void onError(String abstractApiResult);

}
