/*
 * Holds one API reply as a numeric code, a message, a typed data payload, and text that
 * buildFullMessage places before and after the message.
 */
package ce.com.cenewbluesdk.http;

import java.io.Serializable;

public class ApiResult<T> implements Serializable {
    private int code;
    private String message;
    private T data;
    private String prefix;
    private String suffix;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Joins prefix, message and suffix by string concatenation, so prefix "[", message "ok" and
     * suffix "]" give "[ok]".
     */
    public String buildFullMessage() {
        return prefix + getMessage() + getSuffix();
    }

    public String getSuffix() {
        return suffix;
    }

    public T getData() {
        return data;
    }

    /**
     * Code 0 alone counts as success; any other value, negative included, is failure.
     */
    public boolean isSuccess() {
        return getCode() == 0;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
