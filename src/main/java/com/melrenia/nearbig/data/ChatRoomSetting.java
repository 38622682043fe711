/*
 * Display settings for one room: a background colour or image file, font size, font face name and
 * a notification flag. They are stored as "bgcolor;fontSize;fontFace;bgImageUri" and parsed back
 * into the same fields. The Typeface is resolved from the face name on first use and cached until
 * setFontFace changes it.
 */
package com.melrenia.nearbig.data;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

public class ChatRoomSetting {
	
	public String  bgImageUri;
	
	public int notiset =1;
	public int fontSize = 18;
	public int bgcolor = 0;
	
	public String fontFace ="sans"; //"sans","serif","monospace"	
	private Typeface _face;
	
	
	public ChatRoomSetting(){}
	
	public ChatRoomSetting(String dbSet){
		setRoomSet(dbSet);
	}
	
	/**
	 * Fields that fail to parse, or that are missing, keep their earlier values; a missing env[1]
	 * throws inside the try and is ignored. A font size of 0 becomes 18. The image is taken only
	 * when its path is longer than 3 characters and the file exists, and then bgcolor becomes -1.
	 * For example, "0;20;serif;/x/bg.png" gives size 20, serif and that image, if the file is
	 * present.
	 */
	public void setRoomSet(String dbSet){
		if(dbSet==null) return;
		String[] env = dbSet.split(";");
		if(env==null) return;
			try {
				bgcolor = Integer.parseInt(env[0]);
			}catch(Exception e) {}
			try {
				fontSize = Integer.parseInt(env[1]);
			}catch(Exception e) {}
			if(fontSize==0) fontSize = 18;
			if(env.length>2 && env[2] != null && env[2].length()>0 ) fontFace = env[2];
			if(env.length>3 && env[3] != null && env[3].length()>3 ){
				File f = new File(env[3]);
				if(f.exists()) {
					bgcolor = -1;
					bgImageUri = env[3];
				}
			}
	}
	/**
	 * notiset is not written, and a null bgImageUri is appended as the text "null".
	 */
	public String toDBString(){
		StringBuilder sb = new StringBuilder();
		sb.append(Integer.toString(bgcolor)).append(";").append(Integer.toString(fontSize)).append(";").append(fontFace).append(";").append(bgImageUri);
		return sb.toString();
	}	
	
	@Override
	public ChatRoomSetting clone(){
		ChatRoomSetting rset = new ChatRoomSetting();
		rset.fontSize = fontSize;
		rset.fontFace = fontFace;
		rset.bgcolor = bgcolor;
		rset.bgImageUri= bgImageUri;		
		rset.notiset = notiset;		
		return rset;
	}
	
	public void setFontFace(String faces){
		if(faces !=null ) {
			fontFace = faces;
			_face = null;
		}
	}
	
	/**
	 * "serif" and "monospace" pick those faces, and any other name, including "sans", gives
	 * SANS_SERIF. Assigning the public fontFace directly does not clear the cache, unlike
	 * setFontFace.
	 */
	public Typeface getFontFace(Context context){
		if(_face == null){		
			_face = Typeface.SANS_SERIF;
			
			if(fontFace == null ) return _face;
			
			if (fontFace.equals("serif")) _face = Typeface.SERIF;
			else 	if (fontFace.equals("monospace")) _face = Typeface.MONOSPACE;
		}	
		return _face;
	}
	
	
}
