/*
 * Displays one picture at full size, using the static tools.imageCache as a size-bounded LRU of
 * decoded bitmaps keyed by tools.digest of the full-image URL. On a cache miss, onCreate shows a
 * preview if one is ready and starts the download. ResultHandler displays the downloaded bitmap,
 * inserts it into the cache with eviction, and shows the toasts posted by the save thread. The
 * saved field records whether the cache holds the displayed bitmap, and onDestroy reads it before
 * recycling. onStart and onStop pair the MainPage timer calls.
 */
package kr.co.cyvaria.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Shows one full-size picture. A bitmap in the shared cache is used directly. Otherwise a low-res
 * preview shows while ImageDownloadThread fetches the full image, and ResultHandler receives the result.
 */
public class PictureViewPage extends Activity {
	String fileName;
	/**
	 * True when the displayed bitmap belongs to the cache, either found there or inserted by
	 * ResultHandler. onDestroy then leaves it alone because the cache still refers to it.
	 */
	boolean saved = false;
	/**
	 * Read from the "save" extra; the save button is revealed only when this is true and a bitmap
	 * is shown.
	 */
	boolean showSaveButton = false;
	ResultHandler handler;
	ShowImageView imageView;
	Button saveButton;
	Bitmap bitmap;
	String filePath;
	/**
	 * Defaults to 1 when the extra is absent; only 2 switches URLs to globals.mediaServerUrl.
	 */
	int storageType;
	
	private View.OnClickListener saveClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			tools.showProgress(v.getContext(), getResources().getString(R.string.wait_saving));
			
			Thread saveThread = new Thread() {
				@Override
				public void run()
				{
					// The bitmap may be missing because the download has not finished. It may also
					// be recycled if cache eviction, which recycles what it removes, reached it.
					// In either case a toast is posted instead of writing a file.
					if(bitmap == null || bitmap.isRecycled())
					{
						// The toast is shown by ResultHandler, since this code runs on saveThread.
						Message msg = handler.obtainMessage();
						
						Bundle data = new Bundle();
						
						data.putString(indexs_list.lookupKey202, indexs_list.commandShowToast);
						data.putString(indexs_list.lookupKey287, getResources().getString(R.string.toast_no_picture));
						
						msg.setData(data);
						handler.sendMessage(msg);
						
						tools.dismissProgress();
						
						return;
					}
					
					String saveFileName = tools.getNewImagePath(PictureViewPage.this);
					
					File file = new File(saveFileName);
					
					FileOutputStream out = null;
					// This local shadows the field of the same name. It records only whether the
					// PNG write completed, and the field is left untouched.
					boolean saved = false;
					try
					{
						out = new FileOutputStream(file);
						
						// PNG is lossless, so the quality argument 100 has no effect on the
						// output.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						
						out.flush();
						saved = true;
					}
					catch(FileNotFoundException e)
					{
						e.printStackTrace();
					}
					catch(IOException ie)
					{
						ie.printStackTrace();
					}
					finally
					{
						// A saved file is scanned and its toast shown; a file that could not be
						// opened or written shows the storage error instead.
						try
						{
							if(out != null) out.close();
							
							if(saved) new MediaScanClient(PictureViewPage.this, saveFileName);
							
							Message msg = handler.obtainMessage();
							
							Bundle data = new Bundle();
							data.putString(indexs_list.lookupKey202, indexs_list.commandShowToast);
							data.putString(indexs_list.lookupKey287, getResources().getString(saved ? R.string.toast_picture_saved : R.string.err_no_storage));
							
							msg.setData(data);
							handler.sendMessage(msg);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					
					tools.dismissProgress();
				}
			};

			saveThread.start();
		}
	};
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pictureview_page);
		
		saveButton = (Button)findViewById(R.id.btn_save_picture);
		saveButton.setOnClickListener(saveClickListener);
		saveButton.setVisibility(View.GONE);
		
		handler = new ResultHandler();
		
		imageView = (ShowImageView)findViewById(R.id.iv_picture_Big);
		
		Bundle extra = getIntent().getExtras();
		
		fileName = extra.getString(indexs_list.fileNameKey);
		
		showSaveButton = extra.getBoolean("save", false);
		
		String lowres = extra.getString(indexs_list.lowResKey);
		
		storageType = extra.getInt(indexs_list.storageTypeKey, 1);
		
		// storageType 2 selects globals.mediaServerUrl as the base; any other value, including the
		// default 1, selects globals.imageServerUrl. With fileName "a.png" the path ends in
		// fileCacheDir + "/a.png".
		filePath = ((storageType == 2)? globals.mediaServerUrl:globals.imageServerUrl) + indexs_list.lookupKey296 + "/" + fileName;
		
		Bitmap bm = null;
		
		if(tools.imageCache != null)
		{
			ImageCache cache = tools.imageCache;
			
			Bitmap cachedBitmap = null;
			String cacheKey;
			ImageCache.CacheEntry entry;
			
			// The lookup key is the digest of filePath, the same value ResultHandler uses when
			// inserting, so a picture downloaded once is found on the next open.
			if(filePath != null && (cacheKey = tools.digest(filePath)) != null && (entry = cache.entries.get(cacheKey)) != null)
			{
				// A hit refreshes lastAccess.
				entry.lastAccess = System.currentTimeMillis();
				
				cachedBitmap = entry.bitmap;
			}
			
			bitmap = cachedBitmap;
		}
		
		if(bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
			
			saved = true;
			
			if(showSaveButton)
			{
				saveButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(lowres != null)
			{
				// The preview URL uses the lowres path segment in place of lookupKey296, with the
				// same choice of base URL as filePath.
				String lowResUrl = null;
				
				int width = extra.getInt(indexs_list.widthKey);
				int height = extra.getInt(indexs_list.heightKey);
				
				if(storageType == 2)
				{
					lowResUrl = globals.mediaServerUrl + lowres + "/" + fileName;
				}
				else
				{
					lowResUrl = globals.imageServerUrl + lowres + "/" + fileName;
				}
				
				if(tools.imageLoader != null)
				{
					// ImageLoader.get returns a container whose bitmap is set only when Volley
					// already holds the image in memory. The listeners do nothing, so a preview
					// that arrives later is never shown.
					bm = tools.imageLoader.get(lowResUrl, new com.android.volley.toolbox.ImageLoader.ImageListener() {
						@Override
						public final void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate)
						{
						}

						@Override
						public final void onErrorResponse(com.android.volley.VolleyError error)
						{
						}
					}, width, height, ImageView.ScaleType.CENTER_INSIDE).getBitmap();
				}
				
				if(bm != null)
				{
					imageView.setImageBitmap(bm);
				}
			}
			
			// The progress indicator is dismissed by ResultHandler when the download's message
			// arrives.
			tools.showProgress(this, getResources().getString(R.string.wait_loading));
			
			ImageDownloadThread picLoader = null;
			
			if(storageType == 2)
			{
				picLoader = new ImageDownloadThread(handler, globals.mediaServerUrl + indexs_list.lookupKey296 + "/" + fileName);
			}
			else
			{
				picLoader = new ImageDownloadThread(handler, globals.imageServerUrl + indexs_list.lookupKey296 + "/" + fileName);
			}
			
			picLoader.start();
		}
		
		if(globals.secureScreens || globals.securePictures)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
	}
	
	public void onDestroy()
	{
		// A cached bitmap is skipped because the cache still uses it; only an uncached one is
		// recycled here.
		if(!saved && bitmap != null)
		{
			bitmap.recycle();
		}
		
		super.onDestroy();
	}
	
	protected void onResume()
	{
		super.onResume();

		// An empty globals.myUserIndex shows the re-login toast and closes the page.
		if(globals.myUserIndex.length() <= 0)
		{
			Toast.makeText(this, getResources().getString(R.string.toast_re_login), Toast.LENGTH_SHORT).show();

			finish();
		}
	}
	
	protected void onStart()
	{
		super.onStart();
		
		MainPage.acquireTimers();
	}
	
	protected void onStop()
	{
		super.onStop();
		
		// Pairs with acquireTimers in onStart, so each visible period makes one acquire and one
		// release.
		MainPage.releaseTimers();
	}
	
    /**
     * Created on the main thread in onCreate, so handleMessage runs there and may touch views.
     * Both the download thread and the save thread post to it.
     */
    public final class ResultHandler extends Handler
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		// Messages arriving after finish are dropped, so the views of a closing page are not
    		// updated.
    		if(isFinishing())
    		{
    			return;
    		}
    		
    		tools.dismissProgress();
    		
    		Bundle data = msg.getData();
    		
    		String command = data.getString(indexs_list.lookupKey202);
    		
    		if(command.length() == 0)
    		{
    			return;
    		}

    		if(command.equals(indexs_list.kindImageDownload))
    		{
    			// The downloaded bitmap replaces any preview and becomes the one the save button
    			// writes.
    			bitmap = data.getParcelable(indexs_list.msgBitmap);

				imageView.setImageBitmap(bitmap);
				
				ImageCache cache = tools.imageCache;
				
				boolean cached;
				
				if(filePath != null && bitmap != null)
				{
					// Size in KB, the same unit as size and maxSize. Example: 1000x800
					// ARGB_8888 gives 4000 row bytes * 800 / 1024 = 3125.
					int size = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
					
					// Evict entries until the new bitmap fits into the cache
					while(cache.size + size > cache.maxSize)
					{
						String evictKey = null;
						ImageCache.CacheEntry evictEntry = null;
						
						// The least recently used entry (oldest lastAccess) is evicted.
						for(Map.Entry<String, ImageCache.CacheEntry> entry : cache.entries.entrySet())
						{
							if(evictEntry == null || entry.getValue().lastAccess < evictEntry.lastAccess)
							{
								evictEntry = entry.getValue();
								evictKey = entry.getKey();
							}
						}
						
						if(evictKey != null && evictEntry != null)
						{
							if(evictEntry.bitmap != null)
							{
								evictEntry.bitmap.recycle();
								evictEntry.bitmap = null;
							}
							
							// byteCount holds the KB figure computed at insertion, so size stays
							// the sum of all entries' KB values.
							cache.size -= evictEntry.byteCount;
							cache.entries.remove(evictKey);
						}
						
						// Stops once the cache is empty. A bitmap larger than maxSize is still
						// inserted, leaving size above maxSize.
						if(cache.entries.size() <= 0)
						{
							break;
						}
					}
					
					String cacheKey = tools.digest(filePath);
					
					if(cacheKey != null)
					{
						ImageCache.CacheEntry newEntry = cache.new CacheEntry();
						newEntry.bitmap = bitmap;
						newEntry.byteCount = size;
						newEntry.lastAccess = System.currentTimeMillis();
						
						cache.entries.put(cacheKey, newEntry);
						cache.size += size;
						
						cached = true;
					}
					else
					{
						cached = false;
					}
				}
				else
				{
					cached = false;
				}
				
				// Becomes false when the bitmap is null or no key could be computed, so onDestroy
				// recycles a bitmap that never entered the cache.
				saved = cached;
				
				if(showSaveButton)
				{
					saveButton.setVisibility(View.VISIBLE);
				}
    		}
    		else if(command.equals(indexs_list.commandShowToast))
    		{
    			String msgInfo = data.getString(indexs_list.lookupKey287);
    			
    			// The lookupKey288 marker is replaced by the not-logged-in text; any other string
    			// is shown as it is.
    			if(msgInfo.equals(indexs_list.lookupKey288))
    			{
    				msgInfo = getResources().getString(R.string.toast_not_login);
    			}
    			
    			if(msgInfo != null)
    			{
    				Toast.makeText(PictureViewPage.this, msgInfo, Toast.LENGTH_SHORT).show();
    			}
    		}
    	}
    }
}
