/*
 * Callback receiving a landing URL together with an error string.
 */
package com.dalroto.interfaces;

public interface WalgreensListener {
    void onGetLandingUrlComplete(String url, String error);
}
