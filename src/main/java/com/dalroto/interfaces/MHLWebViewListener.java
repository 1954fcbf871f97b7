/*
 * Single no-argument callback fired after an item joins the lock box.
 */
package com.dalroto.interfaces;

public interface MHLWebViewListener {
    public void onDidAddItemToLockBox();
}
