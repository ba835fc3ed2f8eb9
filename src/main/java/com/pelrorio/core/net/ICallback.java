package com.pelrorio.core.net;

/**
 * Gets the result of an asynchronous call: exactly one of the two methods is called.
 */
public interface ICallback<T> {
    void onSuccess(T data);

    /**
     * Network, HTTP-status and parse failures all arrive here; callers tell them apart by type.
     */
    void onFail(Throwable e);
}
