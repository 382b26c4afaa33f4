/*
 * Lists audio tracks from the media store with title, duration and album art, and opens a web
 * video search for a tapped track. A CursorLoader supplies the rows, either from all external
 * audio or, when the intent carries a genre id, from that genre's members. An optional selection
 * string filters the rows, and the loaded cursor is swapped into a CursorAdapter. Each row's
 * holder fills in its text at once, and when the provider has no cached art it starts a background
 * task to load it, cancelling that row's earlier task. Loaded bitmaps also go into an LruCache
 * kept in a retained fragment, and the art provider is flushed in onStop.
 */
package com.brabevo.musicvideoplayer.activities;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.brabevo.media.AlbumArtProvider;
import com.brabevo.musicvideoplayer.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SongList extends ListActivity implements
LoaderManager.LoaderCallbacks<Cursor> {
  
  /**
   * Intent extra key for a WHERE clause that is passed unchanged to the loader's query; when it is
   * null, every row is returned.
   */
  public final static String SELECTION = "selection";
  /**
   * Holders find the title, duration and album id by column name, but the click handler reads
   * column 0 as the media id, so _ID must stay first.
   */
  private static final String[] PROJECTION = 
    {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID};
  private LruCache<String, Bitmap> albumArtL1Cache;
  
  private CursorAdapter mAdapter;

  private Bitmap defaultBitmap;
  private AlbumArtProvider albumArtProvider;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_list);

    // Taken from the retained fragment, so the cache outlives a configuration change.
    RetainedFragment retainedFragment = RetainedFragment.getInstance(getFragmentManager());
    albumArtL1Cache = retainedFragment.mRetainedCache;
    // Only the first activity instance creates the cache and stores it on the fragment; later
    // instances, including those recreated after rotation, pick up the same object.
    if (albumArtL1Cache == null) {
      // With the default sizeOf, which counts each entry as 1, this holds up to 20 bitmaps.
      albumArtL1Cache = new LruCache<String, Bitmap>(20);
      retainedFragment.mRetainedCache = albumArtL1Cache;
    }
    
    AdView adView = new AdView(this);
    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    adView.setAdSize(AdSize.BANNER);
    
    LinearLayout listLayout = findViewById(R.id.listLayout);

    AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
    adView.loadAd(adRequest);
    // Index 0 places the banner above the list.
    listLayout.addView(adView, 0);
    
    // Placeholder shown while art loads. It is also stored for albums that have no local art.
    defaultBitmap = BitmapFactory.decodeResource
      (this.getResources(), R.drawable.song);

    albumArtProvider = AlbumArtProvider.getInstance(this);
    
    // Create an empty adapter we will use to display the loaded data.
    mAdapter = new CustomRowAdapter(this, null);
    setListAdapter(mAdapter);

    // Prepare the loader.  Either re-connect with an existing one,
    // or start a new one.
    getLoaderManager().initLoader(0, null, this);
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    try
    {
      // An IOException is only logged, so stopping goes on regardless.
      albumArtProvider.flush();
    }
    catch(IOException ex)
    {
      ex.printStackTrace();
    }
  }

  private class CustomRowAdapter 
	extends CursorAdapter {

    private LayoutInflater layoutInflater;
    
    public CustomRowAdapter(Context context, Cursor cursor) {
      super(context, 
    		  cursor,
    		  0);
      this.layoutInflater = LayoutInflater.from(context);
    }
    
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View convertView = 
			layoutInflater.inflate(R.layout.file_row, parent, false);
		// The holder receives the cursor so that it can resolve the column indexes once for each
		// inflated view.
		SongViewHolder holder = 
			new SongViewHolder(convertView, cursor);
		convertView.setTag(holder);
		
		return(convertView);
	}


	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		SongViewHolder holder = 
				(SongViewHolder)convertView.getTag();
		holder.bind(convertView, context, cursor);
	}

    /**
     * Caches a row's views and column indexes, and tracks the one art-loading task that may still
     * update this row.
     */
    private class SongViewHolder {

      private TextView textView;
      private TextView durationText;
      private ImageView imageView;

      private int titleColumnIndex;
      private int durationColumnIndex;
      private int albumIdColumnIndex;

      private AsyncViewHolderTask asyncViewHolderTask;

      public SongViewHolder(View convertView, Cursor cursor) {

        // getColumnIndexOrThrow raises IllegalArgumentException if the loader's projection lacks
        // one of these columns.
        titleColumnIndex = 
          cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        durationColumnIndex = 
          cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
        albumIdColumnIndex = 
          cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);

        textView = convertView.findViewById(R.id.text1);
        durationText = convertView.findViewById(R.id.durationText);
        imageView = convertView.findViewById(R.id.icon);
      }

      public void bind(View convertView, Context context, Cursor cursor) {
        textView.setText(cursor.getString(titleColumnIndex));
        durationText.setText(formatTime(cursor.getInt(durationColumnIndex)));

        String albumId = cursor.getString(albumIdColumnIndex);
        Bitmap bitmap = albumArtProvider.getCachedBitmap(albumId);
        // A recycled row may still have a task loading art for its previous song. That task is
        // cancelled first, and onPostExecute also compares itself with this field before drawing.
        if (asyncViewHolderTask != null) {
          asyncViewHolderTask.cancel(true);
        }
        if (bitmap != null) {
          imageView.setImageBitmap(bitmap);
        } else {
          imageView.setImageBitmap(defaultBitmap);
          asyncViewHolderTask = new AsyncViewHolderTask();
          asyncViewHolderTask.setAlbumImage(albumId);
        }
      }

      /**
       * Formats milliseconds as two-digit minutes and seconds, e.g. 185000 gives 03:05. Minutes
       * wrap at 60, so 3725000 (62 min 5 s) shows as 02:05.
       */
      private String formatTime(int millisecond) {
        StringBuffer timeString = new StringBuffer();

        int minutes = (millisecond / 60000) % 60;
        append(timeString, String.valueOf(minutes), 2, '0');
        timeString.append(':');

        int seconds = (millisecond / 1000) % 60;
        append(timeString, String.valueOf(seconds), 2, '0');

        return(timeString.toString());
      }

      /**
       * Left-pads s with c up to len characters. A string longer than len is replaced by len
       * copies of c, e.g. s "123" with len 2 gives "00".
       */
      private void append(StringBuffer sb, String s, int len, char c) {

        if (s.length() <= len) {
          int paddingLength = len - s.length();
          while (paddingLength > 0) {
            sb.append(c);
            --paddingLength;
          }
          sb.append(s);
        } else {

          int paddingLength = len;
          while (paddingLength > 0) {
            sb.append(c);
            --paddingLength;
          } 
        }
      }

      private class AsyncViewHolderTask extends AsyncTask<Void, Void, Void> {
        private String albumId;

        private Bitmap bitmap;

        /**
         * Stores the id and starts the task at once; an AsyncTask can execute only once, so each
         * load needs a new task.
         */
        public void setAlbumImage(String albumId) {
          this.albumId = albumId;
          execute();
        }

        @Override
        protected Void doInBackground(Void... params) {
        	// Runs off the UI thread. When the provider returns no bitmap, the placeholder is
        	// recorded under this album id and shown instead.
        	bitmap = albumArtProvider.getLocalBitmap(albumId);
          if (bitmap == null) {
            albumArtProvider.add(albumId, defaultBitmap);
            bitmap = defaultBitmap;
          }
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          // The bitmap always goes into the retained cache. It is drawn only if this task is still
          // the row's latest, so a row rebound to another song keeps its newer image.
          albumArtL1Cache.put(albumId, bitmap);
          if (this == asyncViewHolderTask && !isCancelled()) {
            imageView.setImageBitmap(bitmap);
          }
        }
      }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
      // Returns the previous cursor without closing it; the CursorLoader owns and closes the
      // cursors it delivers.
      return (super.swapCursor(newCursor));
    }
	  
  }

@Override
public Loader<Cursor> onCreateLoader(int id, Bundle args) {

	Intent intent = getIntent();

	Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

	String genreId = intent.getStringExtra("GENRE_ID");
	if(genreId != null)
	{
		contentUri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(genreId));
	}

	String selection = intent.getStringExtra(SELECTION);

	return(new CursorLoader(this, 
			contentUri,
			PROJECTION,
			selection,
			null,
			MediaStore.Audio.Media.TITLE_KEY));
}

@Override
public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	// Supplies the loaded rows; the list redraws from the new cursor.
	mAdapter.swapCursor(data);
}

@Override
public void onLoaderReset(Loader<Cursor> loader) {
	// Drops the adapter's reference before the loader closes its cursor.
	mAdapter.swapCursor(null);
}

@Override
protected void onListItemClick(ListView l, View v, int position, long id) {
	Cursor c = mAdapter.getCursor();
	c.moveToPosition(position);
	// Column 0 is _ID from PROJECTION. The id is resolved to metadata in the background before the
	// search opens.
	String mediaId = c.getString(0);
	new VideoLauncherTask().execute(mediaId);
}

/**
 * Looks up a track's title, album and artist off the UI thread, then opens a web video search for
 * them.
 */
protected class VideoLauncherTask extends AsyncTask<String, Void, Void> {

	  private String title;
	  private String album;
	  private String artist;
	  
	  @Override
	  protected Void doInBackground(String... params) {
		String mediaId = params[0];
		fetchMetadata(mediaId);
		return(null);
	  }

	  @Override
	  protected void onPostExecute(Void result) {
	    try
	    {
	    	StringBuffer buffer = new StringBuffer();
	    	// Each non-null field is URL-encoded and joined with plus signs in title, album,
	    	// artist order, e.g. title "A B" and artist "C" give search_query=A+B+C.
	    	buffer.append("http://www.youtube.com/results?search_query=");
	    	boolean firstCondition = true;
	    	if(title != null)
	    	{
	    		if(firstCondition)
	    			firstCondition = false;
	    		else
		            buffer.append('+');
	    		buffer.append(URLEncoder.encode(title, "UTF-8"));
	    	}
	    	if(album != null)
	    	{
	    		if(firstCondition)
	    			firstCondition = false;
	    		else
		            buffer.append('+');
			    buffer.append(URLEncoder.encode(album, "UTF-8"));
	    	}
	    	if(artist != null)
	    	{
	    		if(firstCondition)
	    			firstCondition = false;
	    		else
		            buffer.append('+');
			    buffer.append(URLEncoder.encode(artist, "UTF-8"));
	    	}
	    	// ACTION_VIEW with an http URI lets the system pick a browser or video app to handle
	    	// the search.
	    	Uri uri = Uri.parse(buffer.toString());
	    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    	startActivity(intent);
	    }
	    catch(UnsupportedEncodingException ex)
	    {
	      ex.printStackTrace();
	    }
	  }
	  
	  private void fetchMetadata(String mediaId)
	  {
		    final String[] PROJECTION = {MediaStore.Audio.Media._ID, 
				  MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, 
				  MediaStore.Audio.Media.ARTIST, 
				  MediaStore.Audio.Media.DATA};
		    String whereClause = MediaStore.Audio.Media._ID + " = ?";
		    Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, whereClause, new String[]{mediaId}, MediaStore.Audio.Media.TITLE_KEY);
		    if(c != null)
		    {
		    	if(c.moveToFirst())
		    	{
		    		title = c.getString(1);
		    		album = c.getString(2);
		    		artist = c.getString(3);
		    	}
		    	
		    	c.close();
		    }
		    
		    
	  }
	}

}
