package com.melrenia.nearbig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's start (README): the launcher activity of the manifest, or -Dactivity=NAME with
 * -Dextras=key=value,key2=value2, created as Android would after NearBigApplication, with the
 * backend replacement running and the phone's host parts (StartTest.phone); -Dregister=PHONE,NAME registers a new
 * user through the screens and shows the main screen after the first sync. Prints the texts the screen shows and writes target/screen.png.
 * Not part of the test run (surefire excludes it); the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		backend.Backend.start();
		// the user allows what the app asks for, as on the permission dialog
		java.util.List<String> perms = new java.util.ArrayList<String>();
		Matcher pm = Pattern.compile("<uses-permission android:name=\"([^\"]+)\"").matcher(manifest());
		while (pm.find()) perms.add(pm.group(1));
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(perms.toArray(new String[0]));
		StartTest.phone(); // the phone's address book, Google account and last known place
		String[] reg = System.getProperty("register", "").split(",");
		if (reg.length == 2) { // a new user registers through the screens; the main screen once the first sync is done
			show(StartTest.register(reg[0], reg[1]));
			return;
		}
		String name = System.getProperty("activity", "");
		if (name.isEmpty()) name = launcher();
		if (name.startsWith(".")) name = "com.melrenia.nearbig" + name;
		Class<?> cls;
		try {
			cls = Class.forName(name);
		} catch (ClassNotFoundException e) {
			System.out.println("START: activity class not found (not built yet): " + name);
			return;
		}
		Intent intent = new Intent();
		for (String kv : System.getProperty("extras", "").split(",")) {
			int i = kv.indexOf('=');
			if (i > 0) intent.putExtra(kv.substring(0, i), kv.substring(i + 1));
		}
		@SuppressWarnings("unchecked")
		Activity a = Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup().get();
		ShadowLooper.idleMainLooper();
		Activity shown = a;
		Intent next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
		System.out.println("START: " + name + (a.isFinishing() ? " (finishing)" : ""));
		if (next != null && next.getComponent() != null) {
			System.out.println("START: it opened " + next.getComponent().getClassName());
			if (a.isFinishing() || Boolean.getBoolean("follow")) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> nc = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				shown = Robolectric.buildActivity(nc, next).setup().get();
				ShadowLooper.idleMainLooper();
			}
		}
		show(shown);
	}

	private static void show(Activity shown) throws Exception {
		View root = shown.getWindow().getDecorView();
		System.out.println("SCREEN: " + shown.getClass().getName());
		printTexts(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File(System.getProperty("png", "target/screen.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG: " + png.getAbsolutePath());
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) System.out.println("TEXT: " + t);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
		}
	}

	private static String manifest() throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
	}

	private static String launcher() throws Exception {
		String m = manifest();
		Matcher am = Pattern.compile("<activity\\b[^>]*android:name=\"([^\"]+)\"[^>]*[^/]>(.*?)</activity>", Pattern.DOTALL).matcher(m);
		while (am.find()) {
			if (am.group(2).contains("android.intent.category.LAUNCHER")) return am.group(1);
		}
		return "";
	}
}
