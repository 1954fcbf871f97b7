/*
 * Lets a model object expose the Brand it belongs to.
 */
package com.dalroto.interfaces;

import com.dalroto.model.Brand;

public interface HasBrand {

    public Brand getBrand();
}
