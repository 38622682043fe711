package com.syravio.androidfilebrowser;

import android.os.Bundle;

/**
 * Behaves like FileBrowserActivity; onCreate only defers to the superclass.
 */
public class FileBrowserActivity4Direct extends FileBrowserActivity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
