/*
 * Drives Gallery102397 under Robolectric the way a user would. launch starts it and waits for the
 * thumbnails, and choose long-presses a tile and picks a context-menu item. The tests then check
 * the intents started, permission requests, files exported to the public Pictures folder, the
 * shadow wallpaper manager, toasts and the content provider that serves the assets. Each test
 * launches its own gallery, and app is the shared Robolectric application.
 */
package com.melribex.uchihaclan.wallpaperhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest
{
	/**
	 * The asset folder the gallery reads its photos from, used here to load the expected bytes.
	 */
	private static final String FOLDER = "Gallery102397/gallery_666141_660614_102397/";
	/**
	 * A shared photo's URI is this prefix followed by the asset path.
	 */
	private static final String PROVIDER = "content://com.melribex.uchihaclan.wallpaperhd.provider.FileAssetProvider/";
	private final Application app = RuntimeEnvironment.getApplication();

	// Waits until the last tile shown, and so each one decoded before it, has its thumbnail.
	static void awaitThumbnails(RecyclerView recycler) throws InterruptedException
	{
		// ThumbnailRequest.deliver clears the tag, so a non-null tag means the tile is still
		// waiting. The loop runs at most 250 rounds of 20 ms, about five seconds, and then returns
		// without failing. The recycler needs at least one child.
		for (int i = 0; i < 250 && recycler.getChildAt(recycler.getChildCount() - 1).findViewById(R.id.thumbnail).getTag() != null; i++) {
			// The sleep gives the decoder thread time to work. Idling the main looper then runs
			// the posted tasks that fill the cache and deliver the drawables.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Gallery102397 launch() throws InterruptedException
	{
		// setup runs the activity through create, start and resume, so the tiles are laid out
		// before waiting.
		Gallery102397 gallery = Robolectric.buildActivity(Gallery102397.class).setup().get();
		awaitThumbnails(gallery.recyclerView);
		return gallery;
	}

	// Long-presses the tile and clicks the context menu's item with that label, as a user does.
	private void choose(Gallery102397 gallery, int position, int label)
	{
		gallery.recyclerView.getChildAt(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Items are matched by their text against the label string. If no item matches, nothing is
		// clicked and the later asserts fail.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (app.getString(label).equals(menu.getListView().getItemAtPosition(i).toString()))
				shadowOf(menu).clickOnItem(i);
		// Runs the work the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] asset(String name) throws Exception
	{
		try (InputStream is = app.getAssets().open(FOLDER + name)) {
			return is.readAllBytes();
		}
	}

	private File exported(String name)
	{
		// Where an exported wallpaper lands: the "Uchiha wallpapar" folder under the public
		// Pictures directory.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Uchiha wallpapar/" + name);
	}

	@Test
	public void galleryShowsOneDrawnTilePerPhotoAndHidesTheAdSlot() throws Exception
	{
		Gallery102397 gallery = launch();
		assertEquals("Gallery", gallery.getSupportActionBar().getTitle());
		// Three tiles, one for each photo in the array.
		assertEquals(3, gallery.recyclerView.getChildCount());
		for (int i = 0; i < 3; i++)
			assertNotNull(((ImageView) gallery.recyclerView.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable());
		// The gallery turns ads off, so AdLoader hides the slot.
		assertEquals(View.GONE, gallery.findViewById(R.id.contentAdLayout).getVisibility());
	}

	@Test
	public void tappingATileShowsItsPhoto() throws Exception
	{
		Gallery102397 gallery = launch();
		gallery.recyclerView.getChildAt(1).performClick();
		Intent started = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Gallery102397_Content.class.getName(), started.getComponent().getClassName());
		// The extra carries the tapped tile's position, here 1.
		assertEquals(1, started.getIntExtra("index_position", -1));
		Gallery102397_Content content = Robolectric.buildActivity(Gallery102397_Content.class, started).setup().get();
		ImageView photo = (ImageView) ((ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0);
		// The content screen decodes the whole asset, so the drawable keeps the photo's 400 by 640
		// size.
		assertEquals(400, photo.getDrawable().getIntrinsicWidth());
		assertEquals(640, photo.getDrawable().getIntrinsicHeight());
	}

	@Test
	public void wallpaperItemExportsEachPhotoAndOffersIt() throws Exception
	{
		// Granting up front skips the permission request, so each choice exports at once.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Gallery102397 gallery = launch();
		choose(gallery, 0, R.string.photo_context_menu_wallpaper);
		choose(gallery, 1, R.string.photo_context_menu_wallpaper);
		assertArrayEquals(asset("photo1.jpg"), Files.readAllBytes(exported("wallpaper.jpg").toPath()));
		// The second export gets a new name, wallpaper1.jpg, instead of overwriting wallpaper.jpg.
		assertArrayEquals(asset("photo2.jpg"), Files.readAllBytes(exported("wallpaper1.jpg").toPath()));
		// Each choice starts its own chooser, titled set_as_chooser_title. It wraps an
		// ACTION_ATTACH_DATA intent whose data is a MediaStore image URI.
		for (int i = 0; i < 2; i++) {
			Intent chooser = shadowOf(gallery).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertEquals(app.getString(R.string.set_as_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
			Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
			assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
		}
	}

	@Test
	public void wallpaperItemAsksForStorageAndGoesOnOnlyWhenGranted() throws Exception
	{
		Gallery102397 gallery = launch();
		choose(gallery, 1, R.string.photo_context_menu_wallpaper);
		ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
		// The storage request uses code 2, which the results below must repeat.
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		// Takes the permission activity off the queue so the later check sees only the app's own
		// starts.
		shadowOf(gallery).getNextStartedActivity(); // the platform's permission dialog
		// An empty result, as from a cancelled dialog, and a denial both leave no file and start
		// nothing.
		gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[0]);
		gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(exported("wallpaper.jpg").exists());
		assertNull(shadowOf(gallery).getNextStartedActivity());
		// Only a grant goes on. It exports the chosen photo, the test's first export, and starts
		// the chooser.
		gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertArrayEquals(asset("photo2.jpg"), Files.readAllBytes(exported("wallpaper.jpg").toPath()));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());
	}

	@Test
	public void wallpaperItemExplainsWhyBeforeAsking() throws Exception
	{
		// With a rationale due, the app explains itself before it asks.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Gallery102397 gallery = launch();
		choose(gallery, 0, R.string.photo_context_menu_wallpaper);
		// Nothing is requested until the user accepts the explanation dialog.
		assertNull(shadowOf(gallery).getLastRequestedPermission());
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.file_save_permission_request), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Its positive button leads to the same request, with code 2.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
	}

	@Test
	public void withoutATakerTheWallpaperGoesToThePickerElseStraightIn() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric now refuses intents that no activity resolves, which is the case where
		// nothing takes the photo.
		shadowOf(app).checkActivities(true);
		Gallery102397 gallery = launch();
		choose(gallery, 1, R.string.photo_context_menu_wallpaper);
		WallpaperManager wallpapers = WallpaperManager.getInstance(app);
		// With no taker and no picker, the wallpaper is set directly from the 400-pixel-wide
		// photo.
		assertEquals(400, shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// Two change broadcasts give one success toast.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());

		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "picker";
		picker.activityInfo.name = "picker.Picker";
		// Registering an activity for ACTION_SET_WALLPAPER makes CompatHelper.hasFallback true.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
		choose(gallery, 0, R.string.photo_context_menu_wallpaper);
		// Now the system picker starts instead of the wallpaper being set.
		assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(gallery).getNextStartedActivity().getAction());
		// The wallpaper still has the width it got from the first choice.
		assertEquals(400, shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
	}

	@Test
	public void restrictedUserGetsNoWallpaperItem() throws Exception
	{
		// On API N and later, DeviceCheck.isRestricted now holds, so the wallpaper item is left
		// out.
		shadowOf(WallpaperManager.getInstance(app)).setIsSetWallpaperAllowed(false);
		Gallery102397 gallery = launch();
		gallery.recyclerView.getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Only the share item remains.
		assertEquals(1, menu.getListView().getCount());
		assertEquals(app.getString(R.string.photo_context_menu_share), menu.getListView().getItemAtPosition(0).toString());
	}

	@Test
	public void sharedPhotoIsReadThroughTheProvider() throws Exception
	{
		Gallery102397 gallery = launch();
		choose(gallery, 1, R.string.photo_context_menu_share);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(app.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps an ACTION_SEND of a JPEG whose stream is the provider URI of the
		// tapped photo.
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(PROVIDER + FOLDER + "photo2.jpg", uri.toString());

		byte[] photo = asset("photo2.jpg");
		ContentResolver resolver = app.getContentResolver();
		// Reading back through the resolver checks the provider's type, name, size, bytes and
		// descriptor length against the asset itself.
		assertEquals("image/jpeg", resolver.getType(uri));
		Cursor row = resolver.query(uri, null, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("photo2.jpg", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
		assertEquals(photo.length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		row.close();
		assertArrayEquals(photo, resolver.openInputStream(uri).readAllBytes());
		assertEquals(photo.length, resolver.openTypedAssetFileDescriptor(uri, "image/*", null).getLength());
	}

	@Test
	public void missingAssetIsReportedToTheReader() throws Exception
	{
		Uri uri = Uri.parse(PROVIDER + FOLDER + "none.jpg");
		ContentResolver resolver = app.getContentResolver();
		Cursor row = resolver.query(uri, null, null, null, null);
		// A missing asset still yields a row, but without a SIZE column.
		assertEquals(-1, row.getColumnIndex(OpenableColumns.SIZE));
		row.close();
		try {
			// Opening it must throw FileNotFoundException naming the URI.
			resolver.openInputStream(uri);
			fail();
		} catch (FileNotFoundException e) {
			assertEquals("Unable to open file: " + uri, e.getMessage());
		}
	}
}
