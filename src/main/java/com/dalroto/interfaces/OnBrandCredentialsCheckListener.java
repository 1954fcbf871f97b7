/*
 * Two no-argument callbacks telling whether a brand credentials check passed or failed.
 */
package com.dalroto.interfaces;

public interface OnBrandCredentialsCheckListener {
    public void onSuccess();
    public void onFail();
}
