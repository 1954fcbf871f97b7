/*
 * Single callback receiving the FormData produced by a user status request.
 */
package com.dalroto.interfaces;

import com.dalroto.model.FormData;

public interface OnGetUserStatusListener {
    public void onGetStatusComplete(FormData formData);
}
