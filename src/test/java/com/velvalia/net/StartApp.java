/*
 * Starts MainActivity under Robolectric with native graphics and waits until the home news list
 * has rows and the supply grid has an adapter. It then renders the window at a fixed size to a PNG
 * and prints every visible non-empty text, depth-first.
 */
package com.velvalia.net;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The app's start here (README): the stand-in server, then MainActivity launched as the launcher does,
 * its first screen written to target/first-screen.png and its visible texts printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {

	@Test
	public void start() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ((ListView) main.findViewById(R.id.lv_home_news)).getCount() > 0
				&& ((GridView) main.findViewById(R.id.grid_home_gongqiu)).getAdapter() != null);
		View decor = main.getWindow().getDecorView();
		// The decor view is measured and laid out at exactly 480×800 so the drawing fills the
		// bitmap of the same size.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Throws if the target directory does not exist.
		Files.write(Paths.get("target/first-screen.png"), png.toByteArray());
		print(decor);
	}

	private static void print(View v) {
		// Returns at once for a view that is not shown, so hidden subtrees print nothing.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
