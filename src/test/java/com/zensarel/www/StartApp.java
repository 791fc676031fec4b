/*
 * Launches the activity once as a phone would, lets it load for about eight seconds, then prints
 * the window title and joke text and saves the whole window as a PNG. Native graphics mode and the
 * hdpi qualifier make the drawing produce real pixels at that density.
 */
package com.zensarel.www;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app on this machine, as the launcher does on a phone: mvn -q test -Dtest=StartApp
 * Prints the title and the joke shown, and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "hdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DuDuXiaohuaActivity activity = Robolectric.buildActivity(DuDuXiaohuaActivity.class).setup().get();
		// Eighty rounds of a real 100 ms sleep plus 100 ms of looper time let background loads
		// finish and post their results.
		for (int i = 0; i < 80; i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		LinearLayout root = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println(activity.getTitle());
		System.out.println(((TextView) root.getChildAt(0)).getText());

		View screen = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view; ARGB_8888 keeps the alpha of the half-transparent
		// background.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			// PNG is lossless, so the quality argument has no effect here.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
