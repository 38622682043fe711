/*
 * Holds one attachment's type code, its source Intent, the view it belongs to and its BIAttachFile
 * record together as public fields.
 */
package com.melrenia.nearbig.board;

import android.content.Intent;
import android.view.ViewGroup;

import com.melrenia.nearbig.data.BIAttachFile;

public class BWAttachData {
    public int type;
    public Intent data;
    public ViewGroup view;
    public BIAttachFile baf;
    
    public BWAttachData(int _type, Intent _data, ViewGroup _view, BIAttachFile _baf) {
    	type = _type;
    	data = _data;
    	view = _view;
    	baf = _baf;
    }
    
    public BWAttachData(int _type, String filePath, ViewGroup _view, BIAttachFile _baf) {
    	type = _type;
    	view = _view;
    	// The path is stored as the new Intent's action string, readable back with getAction().
    	data = new Intent(filePath);
    	baf = _baf;
    }
}
