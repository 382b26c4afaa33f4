/*
 * Shows a four-row menu of albums, artists, genres and songs, each row showing how many such
 * entries the device's external media store holds, with an ad banner above the list. onCreate sets
 * up the album-art provider, inserts the banner and installs CustomRowAdapter over the values
 * array. The adapter gives each row position its own view type and holder class. Each holder's
 * bind starts a background task that queries the matching MediaStore table and writes the count
 * into the row. A tap opens the list activity for the tapped position, so the row order in values,
 * the getView switch and onListItemClick must stay in step.
 */
package com.brabevo.musicvideoplayer.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.brabevo.media.AlbumArtProvider;
import com.brabevo.musicvideoplayer.R;

import java.lang.ref.WeakReference;

public class MediaStoreBrowser extends ListActivity {


  /**
   * Row labels in display order. The adapter reads only the array's length, as the view type
   * count; each row's visible title comes from the holder class chosen by position.
   */
  private final String[] values = {"albums", "artists", "genres", "songs"};
  /**
   * Passed to the one-argument setTextSize, which Android reads in scaled pixels.
   */
  private static final float TEXT_SIZE = 20;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_list);
    
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Thumbnails are 70 density-independent pixels converted to physical pixels, e.g. density 2.0
    // gives 140 by 140 and density 1.5 gives 105; the int cast truncates any fraction.
    int imageWidth = (int) (metrics.density*70);
    int imageHeight = (int) (metrics.density*70);
    // The provider is given the thumbnail size in physical pixels from the step above; its two
    // cache settings are applied right after it is created.
    AlbumArtProvider albumArtProvider = AlbumArtProvider.createInstance(this, "AlbumArt", imageWidth, imageHeight);
    albumArtProvider.setL1Cache(0.25f);
    albumArtProvider.setL2Cache(0.10f);
   
    AdView adView = new AdView(this);
    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    adView.setAdSize(AdSize.BANNER);
    
    LinearLayout listLayout = findViewById(R.id.listLayout);
    // Index 0 places the banner above the list inside listLayout.
    listLayout.addView(adView, 0);
    
    // Requests from an emulator are marked as test requests.
    AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

    adView.loadAd(adRequest);
    
    // Every holder looks up text1, icon, countText and countUnits in this layout, so directory_row
    // must provide all four.
    CustomRowAdapter labelRowAdapter = new CustomRowAdapter(this, R.layout.directory_row, values);
    setListAdapter(labelRowAdapter);
  }

  /**
   * Serves the four fixed rows. Instead of showing the array item, each position builds its own
   * holder, which sets the label and icon once and refreshes the count on every bind.
   */
  protected class CustomRowAdapter extends ArrayAdapter<String> {

    private LayoutInflater layoutInflater;
    private int layoutResourceId;

    public CustomRowAdapter(Context context,
                            int layoutResourceId,
                            String[] objects) {
      super(context, layoutResourceId, objects);
      this.layoutInflater = LayoutInflater.from(context);
      this.layoutResourceId = layoutResourceId;
    }

    private class ListViewHolder {
      /**
       * getView casts every row tag to this base type and calls bind. Each subclass overrides bind
       * to start its own count query.
       */
      public void bind(final int position, final View convertView, final ViewGroup parent) {

      }
    }
    
    /**
     * Holder for row 0. The constructor fills in the fixed label and icon once, when the view is
     * inflated, and keeps the count and units views for later binds.
     */
    private class AlbumsViewTag extends ListViewHolder {
      private TextView countText;
      private TextView unitsText;
      
      public AlbumsViewTag(View convertView) {
        TextView text1 = convertView.findViewById(R.id.text1);
        text1.setText(R.string.albums);
        text1.setTextSize(TEXT_SIZE);
        ImageView icon = convertView.findViewById(R.id.icon);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.album));
        countText = convertView.findViewById(R.id.countText);
        unitsText = convertView.findViewById(R.id.countUnits);
      }
      
      @Override
      public void bind(final int position, final View convertView, final ViewGroup parent) {
        // A new task runs on every bind, so the album table is queried again each time the list
        // redraws this row.
        new AsyncTagTask(countText).execute();
      }

      /**
       * Counts in the background and writes the result on the UI thread. The text view is held
       * through a weak reference, so a pending task does not keep the row view alive.
       */
      private class AsyncTagTask extends AsyncTask<Void, Void, Void> {

        private int count = 0;
        private WeakReference<TextView> textViewReference;

        public AsyncTagTask(TextView textView) {
          this.textViewReference = new WeakReference<TextView>(textView);
        }

        @Override
        protected Void doInBackground(Void... params) {
          count = countNumberOfAlbums();
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          // A cancelled task leaves the row untouched, and nothing is written once the referenced
          // view has been collected.
          if (!isCancelled()) {

            TextView textView = textViewReference.get();
            if (textView != null) {
              countText.setText(String.valueOf(count));
              unitsText.setText(R.string.albums);
            }
          }

        }

        /**
         * Returns the number of rows in the external albums table. It returns 0 when the query
         * gives no cursor or the cursor is empty. Only the row count is used, so the projection
         * asks for the ID column alone.
         */
        private int countNumberOfAlbums() {
        	int result = 0;
          final String[] PROJECTION = {MediaStore.Audio.Media._ID};
          Cursor c = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, PROJECTION, null, null, null);
          if(c != null){
            if(c.moveToFirst()){
            	result = c.getCount();
            }
            c.close();
          }
          return result;
        }
      }
    }
    
    /**
     * Holder for row 1. It follows the same scheme as the albums holder, but counts the external
     * artists table and shows the person icon.
     */
    private class ArtistsViewTag extends ListViewHolder {
      private TextView countText;
      private TextView unitsText;
      
      public ArtistsViewTag(View convertView) {
        TextView text1 = convertView.findViewById(R.id.text1);
        text1.setText(R.string.artists);
        text1.setTextSize(TEXT_SIZE);
        ImageView icon = convertView.findViewById(R.id.icon);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_person));
        countText = convertView.findViewById(R.id.countText);
        unitsText = convertView.findViewById(R.id.countUnits);
        
      }
      
      @Override
      public void bind(final int position, final View convertView, final ViewGroup parent) {
        new AsyncTagTask(countText).execute();
      }

      private class AsyncTagTask extends AsyncTask<Void, Void, Void> {

        private int count = 0;
        private WeakReference<TextView> textViewReference;

        public AsyncTagTask(TextView textView) {
          this.textViewReference = new WeakReference<TextView>(textView);
        }

        @Override
        protected Void doInBackground(Void... params) {
          count = countNumberOfArtists();
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          if (!isCancelled()) {

            TextView textView = textViewReference.get();
            if (textView != null) {
              countText.setText(String.valueOf(count));
              unitsText.setText(R.string.artists);
            }
          }

        }

        /**
         * Counts the external artists table, giving 0 when no cursor comes back or the cursor is
         * empty.
         */
        private int countNumberOfArtists() {
        	int result = 0;
          final String[] PROJECTION = {MediaStore.Audio.Media._ID};
          Cursor c = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, PROJECTION, null, null, null);
          if(c != null){
        		if(c.moveToFirst()){
        			result = c.getCount();
        		}
        		c.close();
          }
      	  return result;
        }
      }
    }

    /**
     * Holder for row 2. It follows the same scheme, but counts the external genres table.
     */
    private class GenresViewTag extends ListViewHolder {
      private TextView countText;
      private TextView unitsText;
      
      public GenresViewTag(View convertView) {
        TextView text1 = convertView.findViewById(R.id.text1);
        text1.setText(R.string.genres);
        text1.setTextSize(TEXT_SIZE);
        ImageView icon = convertView.findViewById(R.id.icon);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.genre));
        countText = convertView.findViewById(R.id.countText);
        unitsText = convertView.findViewById(R.id.countUnits);
      }
      
      @Override
      public void bind(final int position, final View convertView, final ViewGroup parent) {
        new AsyncTagTask(countText).execute();
      }

      private class AsyncTagTask extends AsyncTask<Void, Void, Void> {

        private int count = 0;
        private WeakReference<TextView> textViewReference;

        public AsyncTagTask(TextView textView) {
          this.textViewReference = new WeakReference<TextView>(textView);
        }

        @Override
        protected Void doInBackground(Void... params) {
          count = countNumberOfGenres();
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          if (!isCancelled()) {

            TextView textView = textViewReference.get();
            if (textView != null) {
              countText.setText(String.valueOf(count));
              unitsText.setText(R.string.genres);
            }
          }

        }

        /**
         * Counts the rows of the external genres table, giving 0 when no cursor comes back or the
         * cursor is empty.
         */
        private int countNumberOfGenres() {
        	int result = 0;
          final String[] PROJECTION = {MediaStore.Audio.Genres._ID};
          Cursor c = getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, PROJECTION, null, null, null);
          if(c != null){
            if(c.moveToFirst()){
            	result = c.getCount();
            }
            c.close();
          }
        	return(result);
        }
      }
    }
    
    /**
     * Holder for row 3. It follows the same scheme, but counts every audio media entry.
     */
    private class SongsViewTag extends ListViewHolder {
      private TextView countText;
      private TextView unitsText;
      
      public SongsViewTag(View convertView) {
        TextView text1 = convertView.findViewById(R.id.text1);
        text1.setText(R.string.songs);
        text1.setTextSize(TEXT_SIZE);
        ImageView icon = convertView.findViewById(R.id.icon);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.song));
        countText = convertView.findViewById(R.id.countText);
        unitsText = convertView.findViewById(R.id.countUnits);
      }
      
      @Override
      public void bind(final int position, final View convertView, final ViewGroup parent) {
        new AsyncTagTask(countText).execute();
      }

      private class AsyncTagTask extends AsyncTask<Void, Void, Void> {

        private int count = 0;
        private WeakReference<TextView> textViewReference;

        public AsyncTagTask(TextView textView) {
          this.textViewReference = new WeakReference<TextView>(textView);
        }

        @Override
        protected Void doInBackground(Void... params) {
          count = countNumberOfSongs();
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          if (!isCancelled()) {

            TextView textView = textViewReference.get();
            if (textView != null) {
              countText.setText(String.valueOf(count));
              unitsText.setText(R.string.songs);
            }
          }

        }

        /**
         * No selection is passed, so every row the external audio media table lists is counted.
         */
        private int countNumberOfSongs() {
        	int result = 0;
          final String[] PROJECTION = {MediaStore.Audio.Media._ID};
          Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, null);
          if(c != null){
            if(c.moveToFirst()){
              result = c.getCount();
            }
            c.close();
          }
          return result;
        }
      }
    }

    /**
     * Each row is its own view type, so the list hands a recycled view back only to the position
     * whose holder it keeps.
     */
    @Override
    public int getViewTypeCount() {
      return values.length;
    }

    @Override
    public int getItemViewType(int position) {
      // Using the position as the type keeps each value between 0 and values.length minus 1, the
      // range getViewTypeCount allows. Adding a row to values therefore also needs a new case in
      // getView.
      return position;
    }

    public View getView(final int position, 
                        View convertView, 
                        final ViewGroup parent) {

        // The holder type is chosen only when a view is first inflated; a recycled view comes back
        // only for the position that created it.
        if (null == convertView) {
        	// The parent supplies only layout parameters here; the row is not attached, since the
        	// list attaches it itself.
        	convertView = layoutInflater.inflate(layoutResourceId, parent, false);
          // Each position from 0 to 3 needs a case here, because the tag set here is the holder
          // that bind is called on below.
          switch (position) {
            case 0:
              convertView.setTag(new AlbumsViewTag(convertView));
              break;

            case 1:
            	convertView.setTag(new ArtistsViewTag(convertView));
              break;

            case 2:
            	convertView.setTag(new GenresViewTag(convertView));
              break;

            case 3:
            	convertView.setTag(new SongsViewTag(convertView));
              break;
          }
        }
        ListViewHolder holder = (ListViewHolder)convertView.getTag();
        // bind runs for fresh and recycled views alike, so the count is refreshed each time the
        // row is shown.
        holder.bind(position, convertView, parent);
        return convertView;
    }

    protected void execute() {

    }
  }
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    Intent intent = null;
    // Cases follow the row order: albums, artists, genres, songs.
    switch(position) {
      case 0:
        intent = new Intent(this, AlbumList.class);
        break;
        
      case 1:
        intent = new Intent(this, ArtistList.class);
        break;
        
      case 2:
        intent = new Intent(this, GenreList.class);
        break;
        
      case 3:
        intent = new Intent(this, SongList.class);
        break;
    }

    startActivity(intent);
  }

}
