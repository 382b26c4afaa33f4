/*
 * Keeps album art bitmaps, scaled to a fixed width and height, in two optional tiers: a memory LRU
 * sized as a fraction of the heap and a disk LRU sized as a fraction of storage. One shared
 * instance is stored by createInstance, returned by getInstance, and released by the static close.
 * getLocalBitmap checks the disk tier first. On a miss it decodes the source image, taken from the
 * MediaStore album row or from a given path, scales it, and writes it to disk as PNG. Any bitmap
 * it finds or makes is then put in memory. Either tier is skipped while its setter has not yet
 * run.
 */
package com.brabevo.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;

import com.brabevo.io.DiskLruCache;
import com.brabevo.io.FileSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AlbumArtProvider
{
	/**
	 * Stays null until setL1Cache runs, and every method checks for null before using it.
	 */
	private LruCache<String, Bitmap> memoryCache;
	/**
	 * Stays null until setL2Cache succeeds, and flush and the lookups skip it while null.
	 */
	private DiskLruCache diskCache;
	private Context context;

	private String name;
	private int width;
	private int height;

	/**
	 * Each createInstance call replaces this shared instance, and close sets it back to null.
	 */
	private static AlbumArtProvider thisInstance;

	public AlbumArtProvider(Context context, String name, int width, int height)
	{
		this.context = context;
		this.name = name;
		this.width = width;
		this.height = height;
	}

	public static AlbumArtProvider createInstance(Context context, String name, int width, int height)
	{
		AlbumArtProvider.thisInstance = new AlbumArtProvider(context, name, width, height);
		return AlbumArtProvider.thisInstance;
	}

	/**
	 * Returns whatever createInstance last stored, or null if none exists; the context argument is
	 * not used.
	 */
	public static AlbumArtProvider getInstance(Context context)
	{
		return AlbumArtProvider.thisInstance;
	}

	/**
	 * The percentage is a fraction of the maximum heap: a 64 MB heap at 0.125 gives 8388608 bytes,
	 * which becomes a limit of 8192 KB.
	 */
	public void setL1Cache(float percentage)
	{
		long maxMemory = Runtime.getRuntime().maxMemory();
		long maxSize = (long)(maxMemory * percentage);

		// Entries are measured in kilobytes by sizeOf, so the limit is too
		memoryCache = new LruCache<String, Bitmap>((int)(maxSize / 1024))
		{
    		@Override
    		protected int sizeOf(String key, Bitmap bitmap)
    		{
        		return bitmap.getByteCount() / 1024;
    		}
		};
	}

	/**
	 * Sizes the disk tier from the total capacity of the volume, not its free space. On
	 * IOException the earlier diskCache value is kept.
	 */
	public void setL2Cache(float percentage)
	{
		try
		{
			File directory;
			long maxSize;

			String state = Environment.getExternalStorageState();

			if(Environment.MEDIA_MOUNTED.equals(state))
			{
				directory = context.getExternalCacheDir();
				StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				// Casting to long before multiplying keeps the product from overflowing int:
				// 1000000 blocks of 4096 bytes is 4096000000 bytes, so a percentage of 0.01 allows
				// 40960000 bytes.
				long totalSize = (long)statFs.getBlockCount() * statFs.getBlockSize();

		    	maxSize = (long)(totalSize * percentage);
			}
			else
			{
				directory = context.getCacheDir();
				StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
				long totalSize = (long)statFs.getBlockCount() * statFs.getBlockSize();

				maxSize = (long)(totalSize * percentage);
			}

			// Each provider name gets its own subdirectory, so providers with different names do
			// not share entries.
			String pathName = directory.getAbsolutePath() + FileSystem.separator + name;
			diskCache = DiskLruCache.open(pathName, maxSize);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}

	public void add(String key, Bitmap bitmap)
	{
		if(memoryCache != null)
		{
			memoryCache.put(key, bitmap);
		}
	}

	/**
	 * Memory lookup only; it never touches the disk or MediaStore, so callers can use it while
	 * binding rows.
	 */
	public Bitmap getCachedBitmap(String key)
	{
		Bitmap bitmap = null;
		if(memoryCache != null)
		{
			bitmap = memoryCache.get(String.valueOf(key));
		}
		return bitmap;
	}

	/**
	 * The key is an album _ID, used both as the cache key and as the MediaStore query argument.
	 */
	public Bitmap getLocalBitmap(String key)
	{
		Bitmap bitmap = null;
		if(diskCache != null)
		{
			bitmap = getBitmapFromDiskCache(diskCache, key);
		}
		if(bitmap == null)
		{
			String pathName = queryMediaStore(key);
			if(pathName != null)
			{
				bitmap = createScaledBitmap(pathName, this.width, this.height);
				if(bitmap != null && diskCache != null)
				{
					writeBitmapToDiskCache(diskCache, key, bitmap);
				}
			}
		}
		// A disk hit is also promoted to memory, so the next getCachedBitmap for this key succeeds
		// without disk access.
		if(bitmap != null && memoryCache != null)
		{
			memoryCache.put(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * Same flow as the single-argument version, except the image path comes from the caller
	 * instead of a MediaStore query.
	 */
	public Bitmap getLocalBitmap(String key, String pathName)
	{
		Bitmap bitmap = null;
		if(diskCache != null)
		{
			bitmap = getBitmapFromDiskCache(diskCache, key);
		}
		if(bitmap == null)
		{
			bitmap = createScaledBitmap(pathName, this.width, this.height);
			if(bitmap != null && diskCache != null)
			{
				writeBitmapToDiskCache(diskCache, key, bitmap);
			}
		}
		if(bitmap != null && memoryCache != null)
		{
			memoryCache.put(key, bitmap);
		}
		return bitmap;
	}

	public void flush() throws IOException
	{
		if(diskCache != null)
		{
			diskCache.flush();
		}
	}

	/**
	 * Static, so it acts on the shared instance from createInstance; afterwards getInstance
	 * returns null.
	 */
	public static void close()
	{
		try
		{
			thisInstance.diskCache.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}

		thisInstance = null;
	}

	/**
	 * Returns the ALBUM_ART column, which is index 1 of the projection, from the first row whose
	 * _ID matches. It returns null when no row matches or the query returns no cursor.
	 */
	private String queryMediaStore(String albumId)
	{
		String pathName = null;

		final String[] PROJECTION = new String[]
		{
			MediaStore.Audio.Albums._ID,
			MediaStore.Audio.Albums.ALBUM_ART
		};

		String[] selectionArgs = new String[]{albumId};

		Cursor cursor = context.getContentResolver().query(
			MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
			PROJECTION,
			MediaStore.Audio.Albums._ID + " = ?",
			selectionArgs,
			null
		);

		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				pathName = cursor.getString(1);
			}
			cursor.close();
		}
		return pathName;
	}

	/**
	 * Decodes at full size and then scales to exactly dstWidth by dstHeight, so the aspect ratio
	 * is not preserved.
	 */
	private Bitmap createScaledBitmap(String pathName, int dstWidth, int dstHeight)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(pathName);

		if(bitmap != null)
		{
			bitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
		}
		return bitmap;
	}

	private void writeBitmapToDiskCache(DiskLruCache diskCache, String key, Bitmap bitmap)
	{
		try
		{
			OutputStream os = diskCache.openOutputStream(key);

			try
			{
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			finally
			{
				// The stream is closed even when compress throws.
				os.close();
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}

	private Bitmap getBitmapFromDiskCache(DiskLruCache diskCache, String key)
	{
		Bitmap bitmap = null;

		try
		{
			// A missing key returns null without opening a stream.
			if(diskCache.containsKey(key))
			{
				InputStream is = diskCache.openInputStream(key);
				try
				{
					bitmap = BitmapFactory.decodeStream(is);
				}
				finally
				{
					is.close();
				}
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		return bitmap;
	}
}
