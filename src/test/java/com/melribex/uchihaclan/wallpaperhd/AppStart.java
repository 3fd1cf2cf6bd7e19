package com.melribex.uchihaclan.wallpaperhd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches the manifest's launcher activity as the host would, lets the
 * thumbnails arrive, draws the window into target/screen.png and prints what it shows.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		AndromoActivity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(AndromoActivity.class), launch).setup().get();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		GalleryTest.awaitThumbnails(recycler);
		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("title: " + activity.getSupportActionBar().getTitle() + ", tiles shown: " + recycler.getChildCount());
	}
}
