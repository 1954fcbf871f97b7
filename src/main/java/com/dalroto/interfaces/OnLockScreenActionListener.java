/*
 * Single no-argument callback asking the listener to display the lock screen.
 */
package com.dalroto.interfaces;

public interface OnLockScreenActionListener {
    void onDisplayLockScreen();
}
