/*
 * Single callback receiving the list of Brands a brand search found.
 */
package com.dalroto.interfaces;

import com.dalroto.model.Brand;

import java.util.List;

public interface OnSearchBrandCompleteListener {
    void onSearchBrandComplete(List<Brand> brands);
}
