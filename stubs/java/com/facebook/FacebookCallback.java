/*
 * Stand-in for com.facebook.FacebookCallback of the Facebook Android SDK: how a login answers.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
