/*
 * Receives a result of type T on success, or a code and message on failure.
 */
package cn.gardero.pfu.callback;

public interface FrameworkCallback<T> {
    void onSuccess(T data);

    void onFailure(int code, String msg);
}
