/*
 * Callback receiving a fetched Brand, or the AuthenticationType required before it can be fetched.
 */
package com.dalroto.interfaces;

import com.dalroto.AuthenticationType;
import com.dalroto.model.Brand;

public interface OnGetBrandCompleteListener {
    void onGetBrandComplete(Brand brand);
    void onGetBrandRequiresAuthentication(AuthenticationType authenticationType);
}
