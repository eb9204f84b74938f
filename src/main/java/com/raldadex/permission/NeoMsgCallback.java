/*
 * Generic result callback: data on success, a code and message on error.
 */
package com.raldadex.permission;

@SuppressWarnings({"unused"})
public interface NeoMsgCallback<T> {

    void onSuccess(T data);

    void onError(String errorCode, String errorMessage);

}
