/*
 * Shows a grid of thumbnails for bundled asset photos and lets the user open a photo, set it as
 * wallpaper or share it. onCreate sizes the cells from the display and attaches a GalleryAdapter.
 * Its view holders open a content activity on tap and build a context menu. In that menu the group
 * id (1 for wallpaper, 3 for share) and the item id (the adapter position) drive
 * onContextItemSelected. Setting a wallpaper first checks the storage permission, then copies the
 * asset to a public Pictures folder, registers it with MediaStore and offers an ATTACH_DATA
 * chooser, with WallpaperManager as the fallback. wallpaperPending connects the setStream calls to
 * the wallpaper-changed receiver.
 */
package com.melribex.uchihaclan.wallpaperhd;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery102397 extends AndromoActivity
{
	private static StartupHelper helper = new StartupHelper();
	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	GalleryAdapter adapter;
	/**
	 * Set to 2 just before a permission request; onRequestPermissionsResult matches case 2 to
	 * resume the wallpaper action.
	 */
	int permissionRequestCode;
	/**
	 * Keeps the chosen photo index across the asynchronous permission request, so setWallpaper can
	 * run once permission is granted.
	 */
	private int pendingPosition;
	int sourceId = -1;
	private int selectedIndex = -1;
	/**
	 * Fixed by the constructor; it controls the wallpaper menu entry, the group-1 action and the
	 * early return in setWallpaper.
	 */
	private boolean canSetWallpaper;
	private boolean canShare;
	/**
	 * Raised just before WallpaperManager.setStream; cleared on failure or when
	 * WallpaperSetReceiver reports a change.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * thumbnailSize and columnCount are computed in onCreate before the adapter exists, and each
	 * new view holder reads thumbnailSize.
	 */
	private int thumbnailSize = 0;
	private int columnCount = 0;
	/**
	 * 0 gives a linear list and 1 gives a grid with spacing; any other value falls back to linear.
	 * The constructor picks 1.
	 */
	private int layoutType;

	public Gallery102397()
	{
		canSetWallpaper = !DeviceCheck.isRestricted();
		canShare = true;
		layoutType = 1;
	}

	private Uri exportPhoto(int photoIndex, boolean isWallpaper){
		String photoPath = this.photoPath(photoIndex);
		Uri resourceUri = null;
		if (photoPath != "" && null != (resourceUri = Uri.parse(photoPath))) {
			String fileName = resourceUri.getLastPathSegment();
			// The extension keeps its dot, so "a.png" gives ".png".
			String fileExtension = fileName.substring(fileName.lastIndexOf("."));
			if (isWallpaper) {
				if (null != fileName && !"".equals(fileName)) {
					fileExtension = fileName.substring(fileName.lastIndexOf("."));
					fileName = "wallpaper";
				} else {
					fileName = "wallpaper";
					fileExtension = ".jpg";
				}
			} else if (fileName == null || "".equals(fileName)) {
				fileName = "image";
				fileExtension = ".jpg";
			}
			File photoFile = null;
			Uri fileUri = null;
			File directoryPath;
			// Before FROYO, getExternalStoragePublicDirectory is unavailable, so the Pictures path
			// is built by hand.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				directoryPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Uchiha wallpapar");
			else
				directoryPath = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Uchiha wallpapar");
			if (!directoryPath.exists()) {
				directoryPath.mkdirs();
			}
				String savePath;
				if (null != (savePath = directoryPath.getAbsolutePath())) {
					// The file is never overwritten; if wallpaper.jpg exists, the name becomes
					// wallpaper1.jpg.
					savePath = uniqueFileUri(savePath, fileName, fileExtension);
				}
				if (null != savePath) {
					fileUri = Uri.parse(savePath);
					if (null != fileUri)
						photoFile = new File(fileUri.getPath());
				}
			if(null != photoFile){
				try {
					copyStream(getResources().getAssets().openFd(photoPath), photoFile);
					// The scan request lets the new file enter MediaStore, where setWallpaper
					// looks it up by path.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
				} catch (IOException e) {
					e.printStackTrace();
					// A partial copy is removed, so setWallpaper, which checks that the file exists,
					// inserts and offers nothing.
					photoFile.delete();
				}
			}
			// Returned whether or not the copy succeeded.
			return fileUri;
		}
		return null;
	}

	/**
	 * Maps an index in the photo_files array to an asset path under the gallery's asset folder, or
	 * "" for an empty entry. An index outside the array throws ArrayIndexOutOfBoundsException.
	 */
	private String photoPath(int photoIndex)
	{
		String[] entries = getResources().getStringArray(R.array.Gallery102397_photo_files);
		return entries[photoIndex] != "" ? "Gallery102397/gallery_666141_660614_102397/" + entries[photoIndex] : "";
	}

	// Appends an increasing number to the file name until no file with that name exists
	private static String uniqueFileUri(String directoryPath, String fileName, String fileExtension)
	{
		String newFileName = fileName + fileExtension;
		File f = new File(directoryPath, newFileName);
		for (int index = 1; f.exists(); ++index, f = new File(directoryPath, newFileName))
			newFileName = fileName + index + fileExtension;
		return "file://" + directoryPath + File.separator + newFileName;
	}

	/**
	 * Copies the asset through buffered streams with an 8 KB buffer. Errors are printed and
	 * rethrown so that exportPhoto can delete the partial file.
	 */
	private static void copyStream(AssetFileDescriptor inputDescriptor, File outputFile) throws IOException
	{
		InputStream is = null;
		OutputStream os = null;
		try {
			byte[] buffer = new byte[8192];
			is = new BufferedInputStream(inputDescriptor.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(outputFile));
			int bytesRead;
			while ( (bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closing happens in finally, so the streams are released on success and on failure
			// alike.
			try {
				if(is != null)
					is.close();
				if(os != null)
					os.close();
			} catch (IOException e2) {
				e2.printStackTrace();
				throw e2;
			}
		}
	}
	
	/**
	 * Does nothing when wallpapers are disabled. Otherwise it picks either the direct
	 * WallpaperManager path or the export-and-chooser path, depending on API level and
	 * CompatHelper.isLegacy().
	 */
	private void setWallpaper(int photoIndex)
	{
		if (!canSetWallpaper) return;
		// Below GINGERBREAD, unless CompatHelper.isLegacy() returns true, the asset stream goes
		// straight to WallpaperManager without any export.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isLegacy())
		{
			String photoPath = photoPath(photoIndex);
			if (photoPath != "")
			{
				try (InputStream is = getResources().getAssets().open(photoPath))
				{
					// The flag is raised before setStream, so the change broadcast that follows
					// leads to the success toast.
					wallpaperPending = true;
					WallpaperManager wm = WallpaperManager.getInstance(this);
					wm.setStream(is);
				}
				catch (IOException ex)
				{
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
		
		String photoPath = photoPath(photoIndex);
		if (photoPath == "") return;

		// canSetWallpaper is always true at this point because of the early return, so the export
		// is named "wallpaper".
		Uri exportedFileUri = exportPhoto(photoIndex, canSetWallpaper);
		File photoFile = new File(exportedFileUri.getPath());

		String photoFilePath = photoFile.getAbsolutePath();

		Uri photoUri = null;
		// Looks for a MediaStore row whose DATA equals the exported path and reuses its id instead
		// of inserting a duplicate row.
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + "=? ",
				new String[]{photoFilePath}, null);
		if (null != cursor && cursor.moveToFirst()) {
			int photoId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(photoId));
		} else if (photoFile.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, photoFilePath);
			photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values);
		}
		if (null != cursor)
			cursor.close();
		
		if(null != photoUri){
			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
			intent.setDataAndType(photoUri, "image/*");
			intent.putExtra("mimeType", "image/*");
			Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
			chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(chooserIntent);
			} catch (ActivityNotFoundException ex) {
				// When no activity can handle the chooser, the CompatHelper fallback is shown if
				// one exists; otherwise the asset is streamed to WallpaperManager as in the legacy
				// branch.
				if (CompatHelper.hasFallback()) {
					CompatHelper.showFallback(this);
					return;
				}
				try {
					if (photoPath != "") {
						try (InputStream is = getResources().getAssets().open(photoPath))
						{
							wallpaperPending = true;
							WallpaperManager wm = WallpaperManager.getInstance(this);
							wm.setStream(is);
						}
						catch (IOException ex2)
						{
							wallpaperPending = false;
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					}
				} catch (NullPointerException e) {

				}
			}
		}
	}
	
	@Override
	protected final boolean isAdsEnabled()
	{
		return false;
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Gallery102397_activity_title);
	}
	
	@Override
	protected final boolean shouldShowRate()
	{
		// Delegates to the shared static StartupHelper with the key "none".
		return helper.check(this, "none");
	}
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.photo_index_main);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		// The item id carries the adapter position and the group id selects the action, both set
		// in onCreateContextMenu.
		int photoIndex = item.getItemId();
		if (photoIndex != -1) {
			switch (item.getGroupId()) {
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
				
				case 1: {
					if (!canSetWallpaper)
						break;
					// The request code and position are stored first, so
					// onRequestPermissionsResult can resume with the same photo.
					permissionRequestCode = 2;
					pendingPosition = photoIndex;
					final Gallery102397 activity = this;
					if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						// When a rationale is due, a dialog explains the request; only OK asks
						// again, and Cancel simply dismisses it.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							String message = getString(R.string.file_save_permission_request);
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
											break;
									}
								}
							};
							new android.support.v7.app.AlertDialog.Builder(activity)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener).create().show();
						} else {
							ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
						}
					} else {
						// The permission is already granted, so the wallpaper is set at once.
						setWallpaper(pendingPosition);
					}
					break;
				}
				
				// onCreateContextMenu here adds only groups 1 and 3, so group 2 is consumed
				// without any action.
				case 2:
					break;
				
				case 3: {
					Intent shareIntent = null;

					if(canShare) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/jpeg");
						String photoPath = photoPath(photoIndex);
						if (photoPath != "") {
							// The URI path is the asset path, which is the form FileAssetProvider
							// reads after stripping the leading slash.
							Uri uri = Uri.parse("content://com.melribex.uchihaclan.wallpaperhd.provider.FileAssetProvider/" + photoPath);
							intent.putExtra(Intent.EXTRA_STREAM, uri);
							shareIntent = Intent.createChooser(intent, getString(R.string.share_using));
						}
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
			}
		}
		else
		handled = super.onContextItemSelected(item);
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, intentFilter);
		// sourceId is resolved only while it still holds its initial -1.
		if (sourceId == -1)
			sourceId = GalleryIdResolver.resolveId(this);
		
		initialize();

		recyclerView = findViewById(R.id.recycler);
		if(recyclerView != null)
		{
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Trace with a 1000x2000 display: min(333, 666) = 333, and 1000 / 333 = 3 columns.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount = display.getWidth() / thumbnailSize;
			// 3 < 1000 / 333.0 ≈ 3.003 gives 4 columns, so the cell size becomes 1000 / 4 = 250
			// and the cells fill the width exactly. A 1080-wide screen gives 360 and 3 columns
			// with no rounding up.
			if(columnCount < (double) display.getWidth() / thumbnailSize)
				columnCount++;
			thumbnailSize = display.getWidth() / columnCount;

			recyclerView.setHasFixedSize(true);

			switch(layoutType) {
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}
			recyclerView.setLayoutManager(layoutManager);

			adapter = new GalleryAdapter(this);

			// The spacing decoration is added only for the grid layout.
			if(layoutType == 1)
				recyclerView.addItemDecoration(new SpacingDecoration(this));

			recyclerView.setAdapter(adapter);
		}

		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
			
			case 2:
				// Only a grant resumes setWallpaper; a denial or an empty result does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(pendingPosition);
				}
			break;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Supplies one cell per entry of photo_index_files and loads thumbnails through
	 * ThumbnailCache. The field initializers read the outer activity's resources before the
	 * constructor body runs.
	 */
	public final class GalleryAdapter extends RecyclerView.Adapter {
		private Context context;
		private final LayoutInflater inflater;
		private ThumbnailCache thumbnailCache = null;
		int thumbnailFilesRes = R.array.Gallery102397_photo_index_files;
		Resources resources = getResources();
		String[] thumbnailFiles = resources.getStringArray(thumbnailFilesRes);

		public GalleryAdapter(Context ctx) {
			this.context = ctx;
			inflater = LayoutInflater.from(ctx);
			thumbnailCache = ThumbnailCache.from(ctx);
		}

		@Override
		public final int getItemCount() {
			// Positions here are also passed to photoPath, which reads photo_files at the same
			// index.
			return thumbnailFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ThumbnailViewHolder tvh = (ThumbnailViewHolder) holder;
			if (tvh != null && tvh.thumbnail != null) {
				String thumbnailPath = "Gallery102397/gallery_666141_660614_102397/" + thumbnailFiles[position];
				ThumbnailRequest thumbnailRequest = new ThumbnailRequest(tvh.thumbnail, thumbnailPath);
				// The tag holds the path during the cache lookup and is cleared only when the
				// cache returns a drawable right away.
				tvh.thumbnail.setTag(thumbnailPath);
				BitmapDrawable btd = thumbnailCache.get(thumbnailPath, thumbnailRequest);
				if (btd != null) {
					tvh.thumbnail.setImageDrawable(btd);
					tvh.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.index_grid_entry, parent, false);

			return new ThumbnailViewHolder(view);
		}

		public final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;
			public ThumbnailViewHolder(View v) {
				super(v);
				v.setOnClickListener(this);
				// The context menu is attached only if at least one of its two actions is enabled.
				if (canSetWallpaper || canShare) {
					v.setOnCreateContextMenuListener(this);
				}
				thumbnail = v.findViewById(R.id.thumbnail);
				if(thumbnail != null){
					// Square cells, using the size computed in onCreate.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			@Override
			public final void onClick(View v) {
				// Opens the content activity, looked up by name, with the position as
				// "index_position". If the class is missing, the tap does nothing.
				int position = this.getAdapterPosition();
				try {
					Class<?> targetClass = Class.forName("com.melribex.uchihaclan.wallpaperhd.Gallery102397_Content");

					Intent intent = new Intent(Gallery102397.this, targetClass);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("index_position", position);
					IntentLauncher.launch(Gallery102397.this, intent);
				} catch (ClassNotFoundException ex) {
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = this.getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (canSetWallpaper)
				{
					// Group ids 1 and 3 and the position as item id are what onContextItemSelected
					// decodes.
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (canShare)
					menu.add(3, position, 0, R.string.photo_context_menu_share);
			}
		}
	}

	/**
	 * Receives every wallpaper change while registered. It shows the success toast only when this
	 * activity raised wallpaperPending, then clears the flag so that later changes stay silent.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

}
