/*
 * Lists MediaStore genres sorted by name under a banner ad, each with a fixed genre icon. The
 * genre rows carry no song count. Instead, each bind starts an AsyncTask that queries that genre's
 * members table and fills in the count, and the count text stays blank until the task finishes.
 * Tapping a row passes the genre id to SongList as a string extra.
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
import com.brabevo.musicvideoplayer.R;

public class GenreList extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	private CursorAdapter mAdapter;
	private Bitmap defaultBitmap;

	/**
	 * Column 0 is _ID, which both onListItemClick and bind read by position.
	 */
	private static final String[] PROJECTION = new String[]
	{
		MediaStore.Audio.Genres._ID,
		MediaStore.Audio.Genres.NAME
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// A null selection loads every genre, sorted by NAME.
		return new CursorLoader(this, 
			MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
			PROJECTION,
			null,
			null,
			MediaStore.Audio.Genres.NAME
		);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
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

		mAdapter = new CustomRowAdapter(this, null);

        setListAdapter(mAdapter);

        getLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);

		// Column 0 is the genre _ID from the projection.
		int genreId = cursor.getInt(0);

		Intent intent = new Intent(this, SongList.class);
		// The id travels as a string under the literal key "GENRE_ID", not under
		// SongList.SELECTION.
		intent.putExtra("GENRE_ID", String.valueOf(genreId));

		startActivity(intent);
	}

	private class CustomRowAdapter extends CursorAdapter
	{
		private LayoutInflater layoutInflater;

		public CustomRowAdapter(Context context, Cursor cursor)
		{
			super(context, cursor, 0);

			layoutInflater = LayoutInflater.from(context);

			// Decodes the icon once, when the adapter is built; newView sets it on each inflated
			// row.
			defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.genre);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = layoutInflater.inflate(R.layout.directory_row, parent, false);

			ImageView imageView = view.findViewById(R.id.icon);
			imageView.setImageBitmap(defaultBitmap);

			// The holder takes the NAME column index from the cursor present at inflate time.
			view.setTag(new GenreViewHolder(view, cursor));

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			GenreViewHolder viewHolder = (GenreViewHolder)view.getTag();
			viewHolder.bind(view, context, cursor);
		}

		private class GenreViewHolder
		{
			private int textColumnIndex;
			private TextView textView;
			private TextView countText;
			private TextView unitsText;
			/**
			 * The most recent counting task for this row; onPostExecute checks against it so that
			 * stale counts are discarded.
			 */
			private AsyncViewHolderTask asyncViewHolderTask;

			public GenreViewHolder(View view, Cursor cursor)
			{
				textColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);

				textView = view.findViewById(R.id.text1);

				countText = view.findViewById(R.id.countText);
				unitsText = view.findViewById(R.id.countUnits);
			}

			public void bind(View view, Context context, Cursor cursor)
			{
				textView.setText(cursor.getString(textColumnIndex));

				// Blanks a recycled row so it does not show the previous genre's count while the
				// new count loads.
				countText.setText(null);
				unitsText.setText(null);

				// The view is being rebound to another genre, so any count still running for the
				// previous one is cancelled.
				if(asyncViewHolderTask != null)
				{
					asyncViewHolderTask.cancel(true);
				}

				// Column 0 is read as a string and parsed, so it must hold a numeric id.
				long genreId = Long.valueOf(cursor.getString(0));

				// A new task is made on every bind, because an AsyncTask can be executed only
				// once.
				asyncViewHolderTask = new AsyncViewHolderTask();
				asyncViewHolderTask.countGenreMembers(genreId);
			}

			private class AsyncViewHolderTask extends AsyncTask<Void, Void, Void>
			{
				private long genreId;
				/**
				 * Stays 0 when the members query returns no cursor or no rows.
				 */
				private int numberOfSongs = 0;

				public void countGenreMembers(long genreId)
				{
					this.genreId = genreId;

					execute();
				}

				@Override
				protected Void doInBackground(Void... params)
				{
					// Runs off the UI thread and uses the "external" volume, the same volume as
					// the loader's EXTERNAL_CONTENT_URI.
					numberOfSongs = countGenreMembers("external", genreId);
					return null;
				}

				@Override
				protected void onPostExecute(Void result)
				{
					if(this.isCancelled())
					{
						return;
					}

					// Only the holder's current task may write, so a late count from a previous
					// genre does not land on the reused row.
					if(this == asyncViewHolderTask)
					{
						countText.setText(String.valueOf(numberOfSongs));

						// Exactly 1 uses the singular unit, and any other value, including 0, uses
						// the plural.
						if(numberOfSongs == 1)
						{
							unitsText.setText(R.string.song);
						}
						else
						{
							unitsText.setText(R.string.songs);
						}
					}
				}

				/**
				 * Counts the rows of the genre's members table; projecting only _ID keeps the
				 * query small. For example, a genre with 12 member rows returns 12.
				 */
				private int countGenreMembers(String volumeName, long genreId)
				{
					int count = 0;

					String[] PROJECTION = new String[]
					{
						MediaStore.Audio.Genres.Members._ID
					};

					Cursor cursor = getContentResolver().query(
						MediaStore.Audio.Genres.Members.getContentUri(volumeName, genreId),
						PROJECTION,
						null,
						null,
						null
					);

					if(cursor != null)
					{
						// An empty cursor fails moveToFirst, so count stays 0.
						if(cursor.moveToFirst())
						{
							count = cursor.getCount();
						}
						cursor.close();
					}
					return count;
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
