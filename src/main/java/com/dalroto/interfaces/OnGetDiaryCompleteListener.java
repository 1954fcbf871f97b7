/*
 * Single callback receiving the Diary once loading it has completed.
 */
package com.dalroto.interfaces;

import com.dalroto.model.Diary;

public interface OnGetDiaryCompleteListener {
    void onGetDiaryComplete(Diary diary);
}
