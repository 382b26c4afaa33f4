/*
 * Lists MediaStore albums under a banner ad. Rows are loaded by a CursorLoader sorted by album
 * key. Each row shows the album name, its song count with a singular or plural unit, and its art.
 * Art already in the shared AlbumArtProvider's memory tier is shown at once. Otherwise a default
 * icon is shown while an AsyncTask loads and scales the image from the row's ALBUM_ART path.
 * Tapping a row opens SongList filtered to that album name, and the provider's disk tier is
 * flushed when the activity stops.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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

public class AlbumList extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	private CursorAdapter mAdapter;
	private Bitmap defaultBitmap;
	private AlbumArtProvider albumArtProvider;

	/**
	 * Column order matters, because onListItemClick reads index 1 as the album name.
	 */
	private final String[] PROJECTION = new String[]
	{
		MediaStore.Audio.Albums._ID,
		MediaStore.Audio.Albums.ALBUM,
		MediaStore.Audio.Albums.ALBUM_ART,
		MediaStore.Audio.Albums.NUMBER_OF_SONGS
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// A null selection loads every album; rows are sorted by ALBUM_KEY.
		return new CursorLoader(this, 
			MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
			PROJECTION,
			null,
			null,
			MediaStore.Audio.Albums.ALBUM_KEY
		);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// swapCursor leaves the old cursor open, because the loader owns and closes its cursors.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		mAdapter.swapCursor(null);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);

        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);

        LinearLayout layout = findViewById(R.id.listLayout);

        AdRequest adRequest = new AdRequest.Builder()
        		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        		.build();

        adView.loadAd(adRequest);
        layout.addView(adView, 0);

		// One default bitmap is shared by every row, and it is also cached for albums whose art
		// cannot be decoded.
		defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.song);

		// This activity does not create the provider; it uses the instance an earlier
		// createInstance call stored.
		albumArtProvider = AlbumArtProvider.getInstance(this);

		mAdapter = new CustomRowAdapter(this, null);

        setListAdapter(mAdapter);

        // Loader id 0 with this activity as callbacks; rows appear once onLoadFinished delivers
        // the cursor.
        getLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		try
		{
			// Flushes pending disk-cache writes whenever the activity leaves the screen.
			albumArtProvider.flush();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		Cursor cursor = mAdapter.getCursor();
		// The adapter is backed by this cursor, so the list position is also the cursor row.
		cursor.moveToPosition(position);

		String album = cursor.getString(1);

		Intent intent = new Intent(this, SongList.class);
		// Double embedded single quotes so the name stays inside the quoted SQL string literal
		String selection = MediaStore.Audio.Media.ALBUM + " = '" + String.valueOf(album).replace("'", "''") + "'";
		// For example, the album Rock 'n' Roll gives the selection album = 'Rock ''n'' Roll'.
		intent.putExtra(SongList.SELECTION, selection);

		startActivity(intent);
	}

	private class CustomRowAdapter extends CursorAdapter
	{
		private LayoutInflater layoutInflater;

		public CustomRowAdapter(Context context, Cursor cursor)
		{
			super(context, cursor, 0);

			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = layoutInflater.inflate(R.layout.directory_row, parent, false);

			// The holder takes its column indexes from the cursor present at inflate time, and
			// reuses them for every later row bound to this view.
			view.setTag(new AlbumViewHolder(view, cursor));

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			AlbumViewHolder viewHolder = (AlbumViewHolder)view.getTag();
			viewHolder.bind(view, context, cursor);
		}

		private class AlbumViewHolder
		{
			private int albumIdIndex;
			private int textColumnIndex;
			private int imageColumnIndex;
			private int numberOfSongsIndex;
			private ImageView imageView;
			private TextView textView;
			private TextView countText;
			private TextView unitsText;
			/**
			 * The most recent task started for this row; onPostExecute compares against it so that
			 * results from older tasks are dropped.
			 */
			private AsyncViewHolderTask asyncViewHolderTask;

			public AlbumViewHolder(View view, Cursor cursor)
			{
				albumIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID);
				textColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
				imageColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART);
				numberOfSongsIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS);

				imageView = view.findViewById(R.id.icon);
				textView = view.findViewById(R.id.text1);

				countText = view.findViewById(R.id.countText);
				unitsText = view.findViewById(R.id.countUnits);
			}

			public void bind(View view, Context context, Cursor cursor)
			{
				textView.setText(cursor.getString(textColumnIndex));

				int numberOfSongs = cursor.getInt(numberOfSongsIndex);
				
				countText.setText(String.valueOf(numberOfSongs));

				// Exactly 1 uses the singular string, and every other count, including 0, uses the
				// plural.
				if(numberOfSongs == 1)
				{
					unitsText.setText(R.string.song);
				}
				else
				{
					unitsText.setText(R.string.songs);
				}

				String albumId = cursor.getString(albumIdIndex);
				// Memory lookup only, so binding does no disk or MediaStore work on the UI thread.
				Bitmap bitmap = albumArtProvider.getCachedBitmap(albumId);

				// The view may be reused for a different album, so a load still running for the
				// previous album is cancelled.
				if(asyncViewHolderTask != null)
				{
					asyncViewHolderTask.cancel(true);
				}

				if(bitmap != null)
				{
					imageView.setImageBitmap(bitmap);
				}
				else
				{
					imageView.setImageBitmap(defaultBitmap);

					// ALBUM_ART is null for albums without art; the default icon then stays and no
					// task starts.
					String pathName = cursor.getString(imageColumnIndex);

					if(pathName != null)
					{
						asyncViewHolderTask = new AsyncViewHolderTask();
						asyncViewHolderTask.decodeAlbumArt(albumId, pathName);
					}
				}
			}

			private class AsyncViewHolderTask extends AsyncTask<Void, Void, Void>
			{
				private String albumId;
				private String pathName;
				private Bitmap bitmap;

				public void decodeAlbumArt(String albumId, String pathName)
				{
					this.albumId = albumId;
					this.pathName = pathName;

					// An AsyncTask runs only once, which is why bind creates a new task each time.
					execute();
				}
	
				@Override
				protected Void doInBackground(Void... params)
				{
					// Runs off the UI thread: it reads the disk tier, or decodes and scales
					// pathName, and fills both tiers.
					bitmap = albumArtProvider.getLocalBitmap(albumId, pathName);

					if(bitmap == null)
					{
						// Caching the default under this album id makes the next bind find it in
						// memory instead of trying the decode again.
						albumArtProvider.add(albumId, defaultBitmap);
						bitmap = defaultBitmap;
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result)
				{
					// Only the holder's current task may set the image, so a late result from an
					// older album does not overwrite the row.
					if(this == asyncViewHolderTask && !this.isCancelled())
					{
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	
		@Override
		public Cursor swapCursor(Cursor newCursor)
		{
			return super.swapCursor(newCursor);
		}
	}
}
