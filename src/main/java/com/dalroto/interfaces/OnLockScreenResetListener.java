/*
 * Two callbacks telling whether a lock screen reset failed or succeeded.
 */
package com.dalroto.interfaces;

public interface OnLockScreenResetListener {
    void onLockScreenDidFailReset();

    void onLockScreenDidReset();
}
