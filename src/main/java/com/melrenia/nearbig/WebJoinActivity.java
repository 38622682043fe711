/*
 * Forwards the p1 and p2 launch extras to NeMoimActivity and finishes at once; CLEAR_TOP removes
 * activities above any existing NeMoimActivity in the task.
 */
package com.melrenia.nearbig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WebJoinActivity extends Activity{

	public static final String KEY_P1 = "p1";
	public static final String KEY_P2 = "p2";
	
	String op1;
	String op2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		initView();
		initData();

		finish();

		Intent it = new Intent(this, NeMoimActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// p1 is passed on under "_boot", while p2 keeps its own key.
		if (op1 != null) it.putExtra("_boot", op1);
		if (op2 != null) it.putExtra(KEY_P2, op2);
		
		startActivity(it);
	}

	private void initView(){
		
	}

	private void initData(){
		op1 = op2 = null;

		op1 = getIntent().getStringExtra(KEY_P1);
		op2 = getIntent().getStringExtra(KEY_P2);
	}
	
	
}
