package com.alnoro.wrenda.commonlibrary.retrofit;

/**
 * ApiCallback under the name the gift message screen uses.
 */
public abstract class RequestCallback<T> extends ApiCallback<T> {
}
