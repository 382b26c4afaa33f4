/*
 * Lists MediaStore artists with their track counts and a fixed person icon under a banner ad. A
 * CursorLoader supplies the rows sorted by artist key. Each time swapCursor receives a non-null
 * cursor, it recomputes the column indexes that bindView reads. Tapping a row opens SongList
 * filtered to that artist name.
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

public class ArtistList extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	private CursorAdapter mAdapter;
	private Bitmap defaultBitmap;

	/**
	 * Index 1 must stay ARTIST, because onListItemClick reads the name by position.
	 */
	private final String[] PROJECTION = new String[]
	{
		MediaStore.Audio.Artists._ID,
		MediaStore.Audio.Artists.ARTIST,
		MediaStore.Audio.Artists.NUMBER_OF_TRACKS
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// A null selection loads every artist; rows are sorted by ARTIST_KEY.
		return new CursorLoader(this,
			MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
			PROJECTION,
			null,
			null,
			MediaStore.Audio.Artists.ARTIST_KEY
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

		// The adapter starts with no cursor, and rows appear after onLoadFinished calls
		// swapCursor.
		mAdapter = new CustomRowAdapter(this, null);

        setListAdapter(mAdapter);

        getLoaderManager().initLoader(0, null, this);
    }

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);

		// Column 1 is ARTIST in the projection above.
		String artist = cursor.getString(1);

		Intent intent = new Intent(this, SongList.class);
		// Double embedded single quotes so the name stays inside the quoted SQL string literal
		String selection = MediaStore.Audio.Media.ARTIST + " = '" + String.valueOf(artist).replace("'", "''") + "'";
		// For example, the artist O'Neil gives the selection artist = 'O''Neil'.
		intent.putExtra(SongList.SELECTION, selection);

		startActivity(intent);
	}

	private class CustomRowAdapter extends CursorAdapter
	{
		private LayoutInflater layoutInflater;
		/**
		 * Set in swapCursor from each non-null cursor, so bindView reads columns located by name
		 * rather than by fixed position.
		 */
		private int textColumnIndex;
		private int numberOfTracksIndex;

		public CustomRowAdapter(Context context, Cursor cursor)
		{
			super(context, cursor, 0);

			layoutInflater = LayoutInflater.from(context);

			// Decodes the icon once, when the adapter is built, into the activity field used by
			// newView.
			defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_person);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = layoutInflater.inflate(R.layout.directory_row, parent, false);

			ImageView imageView = view.findViewById(R.id.icon);
			// Every row uses the same icon, so it is set once at inflate time and bindView leaves
			// it alone.
			imageView.setImageBitmap(defaultBitmap);

			view.setTag(new ViewHolder(view));

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			ViewHolder viewHolder = (ViewHolder)view.getTag();

			viewHolder.text1View.setText(cursor.getString(textColumnIndex));

			// The track count is shown with the same song and songs unit strings that the album
			// list uses.
			int numberOfSongs = cursor.getInt(numberOfTracksIndex);

			viewHolder.countText.setText(String.valueOf(numberOfSongs));

			// A count of exactly 1 takes the singular unit, and every other count takes the
			// plural.
			if(numberOfSongs == 1)
			{
				viewHolder.unitsText.setText(R.string.song);
			}
			else
			{
				viewHolder.unitsText.setText(R.string.songs);
			}
		}

		@Override
		public Cursor swapCursor(Cursor newCursor)
		{
			// On reset the cursor is null, so the old indexes are kept and no rows are bound.
			if(newCursor != null)
			{
				textColumnIndex = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);
				numberOfTracksIndex = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
			}
			return super.swapCursor(newCursor);
		}

		/**
		 * Holds the row's text views so bindView skips findViewById on each bind.
		 */
		private class ViewHolder
		{
			public TextView text1View;
			public TextView countText;
			public TextView unitsText;

			public ViewHolder(View view)
			{
				text1View = view.findViewById(R.id.text1);
				countText = view.findViewById(R.id.countText);
				unitsText = view.findViewById(R.id.countUnits);
			}
		}
	}
}
