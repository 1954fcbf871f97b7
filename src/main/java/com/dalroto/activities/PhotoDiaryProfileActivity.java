/*
 * Empty activity class with no behaviour of its own.
 */
package com.dalroto.activities;

import android.support.v7.app.AppCompatActivity;

public class PhotoDiaryProfileActivity extends AppCompatActivity {

}
