/*
 * Callbacks for adding a lock box item: success, cancel, or lock-screen setup.
 */
package com.dalroto.interfaces;

public interface OnAddLockBoxItemListener {
    public void onSuccess();
    public void onCancel();
    public void onShouldConfigureLockScreen();
}
