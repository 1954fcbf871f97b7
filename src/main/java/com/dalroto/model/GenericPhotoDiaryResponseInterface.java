/*
 * Callback through which PhotoDiaryTask hands the raw response back to its owner.
 */
package com.dalroto.model;

interface GenericPhotoDiaryResponseInterface {
    public void onJSONResponse(String json);
}
