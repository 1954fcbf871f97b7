/*
 * Two callbacks telling whether a lock screen login failed or succeeded.
 */
package com.dalroto.interfaces;

public interface OnLockScreenLoginListener {
    void onLockScreenDidFailLogin();
    void onLockScreenDidLogin();
}
