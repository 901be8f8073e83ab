/*
 * Adapts RxJava's Observer into three callbacks. Only onSuccess must be overridden; onFailure and
 * onFinish do nothing unless overridden.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Subscriber of a RetrofitClient.request call: each answer goes to onSuccess, a failure to
 * onFailure with its message, and onFinish closes either way. RetrofitClient observes on the main
 * thread, so all three run there.
 */
public abstract class ApiCallback<T> implements Observer<T> {

    public abstract void onSuccess(T data);

    public void onFailure(String errorMsg) {
    }

    public void onFinish() {
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T data) {
        onSuccess(data);
    }

    @Override
    public void onError(Throwable e) {
        // A null message becomes the text "null" through String.valueOf. Because an Observable
        // ends with onError or onComplete but never both, onFinish runs once per subscription.
        onFailure(e == null ? "" : String.valueOf(e.getMessage()));
        onFinish();
    }

    @Override
    public void onComplete() {
        onFinish();
    }
}
