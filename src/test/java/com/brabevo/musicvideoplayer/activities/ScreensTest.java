/*
 * Drives the app's list screens under Robolectric with one Phone, which keeps the current screen
 * so that tap and recreate act on the last screen started. setUp fills the library with four
 * tracks over three albums, three artists and two genres. rows renders each row as its position,
 * its texts and its icon's size, where 70x70 marks album art and 48x48 the placeholder. Each test
 * taps from the launcher to a screen and compares those rows, or the cache behind them.
 */
package com.brabevo.musicvideoplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevo.musicvideoplayer.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phone.Phone;

/** The app's screens, started from the launcher and tapped through as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  private static final String ART = "stubs/example/night-ferry.png";

  private final Phone phone = new Phone();

  @Before
  public void setUp() {
    Phone.setUp();
    // Durations are in ms: 243000 is four minutes and three seconds, shown as 04:03.
    Phone.addTrack("Harbor Lights", "The Quiet Hours", "Night Ferry", "Jazz", 243000, ART);
    Phone.addTrack("Crossing", "The Quiet Hours", "Night Ferry", "Jazz", 65000, ART);
    Phone.addTrack("Paper Kites", "Mara Velde", "Say \"When\"", "Folk", 201000, null);
    Phone.addTrack("Static", "Circuit Garden", "Low Voltage", "Jazz", 3725000, null);
  }

  /** Launches the app, taps the given rows one screen after another and gives the last screen. */
  private Activity screen(int... taps) throws Exception {
    Activity activity = phone.launch();
    for (int position : taps) {
      activity = (Activity) phone.tap(position);
    }
    return activity;
  }

  private List<String> rows(int... taps) throws Exception {
    return Phone.rows(screen(taps));
  }

  @Test
  public void homeScreenShowsTheFourCategoriesWithTheirCountsAndIcons() throws Exception {
    // The counts follow setUp: three albums, three artists, two genres and four songs.
    assertEquals(Arrays.asList(
        "0: Albums | 3 | Albums | 48x48",
        "1: Artists | 3 | Artists | 48x48",
        "2: Genres | 2 | Genres | 48x48",
        "3: Songs | 4 | Songs | 48x48"), rows());
  }

  /**
   * At 200 dp high not every home row fits. Scrolling by two row heights brings row 3 into view
   * through recycled children, and each child must show the label of its new position.
   */
  @Test
  @Config(qualifiers = "h200dp")
  public void homeRowsScrolledIntoViewKeepTheirOwnCategory() throws Exception {
    ListView list = ((ListActivity) screen()).getListView();
    int rowHeight = list.getChildAt(0).getHeight();
    list.scrollListBy(rowHeight * 2);
    Phone.settle();
    assertEquals(3, list.getLastVisiblePosition());
    List<String> labels = Arrays.asList("Albums", "Artists", "Genres", "Songs");
    for (int child = 0; child < list.getChildCount(); child++) {
      TextView label = list.getChildAt(child).findViewById(R.id.text1);
      assertEquals(labels.get(list.getFirstVisiblePosition() + child), label.getText().toString());
    }
  }

  @Test
  public void albumListShowsSongCountsAndArtScaledOrThePlaceholder() throws Exception {
    // Albums come sorted by name; Night Ferry alone has two songs, hence Songs, and alone has art.
    assertEquals(Arrays.asList(
        "0: Low Voltage | 1 | Song | 48x48",
        "1: Night Ferry | 2 | Songs | 70x70",
        "2: Say \"When\" | 1 | Song | 48x48"), rows(0));
  }

  @Test
  public void aRecycledRowShowsTheCachedArtOfItsNewAlbum() throws Exception {
    // Album 0 to Album 9 sort ahead of the others, so every row from 0 to 9 has art to load.
    for (int i = 0; i < 10; i++) {
      Phone.addTrack("Track " + i, "The Quiet Hours", "Album " + i, "Jazz", 60000, ART);
    }
    // Night Ferry, row 11 of the albums, and Track 9, row 13 of the songs, lie below the screen.
    recycleRowWithLoadingArtForRowZero(screen(0), 11);
    recycleRowWithLoadingArtForRowZero(screen(3), 13);
  }

  /**
   * Builds the row for position below, then hands it back as the recycled view for row 0 while its
   * old art may still be loading. Once the loads settle, it must show row 0's bitmap, the very
   * object that a fresh row 0 gets from the cache.
   */
  private static void recycleRowWithLoadingArtForRowZero(Activity screen, int below)
      throws InterruptedException {
    ListView list = ((ListActivity) screen).getListView();
    ListAdapter adapter = list.getAdapter();
    View row = adapter.getView(below, null, list);
    adapter.getView(0, row, list);
    Phone.settle();
    assertSame(icon(adapter.getView(0, null, list)), icon(row));
  }

  private static Bitmap icon(View row) {
    return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
  }

  @Test
  public void albumTapOpensThatAlbumsSongsOnly() throws Exception {
    // Row 1 of the albums is Night Ferry, and row 2 is Say "When", whose only song has no art.
    assertEquals(Arrays.asList("0: Crossing | 01:05 | 70x70", "1: Harbor Lights | 04:03 | 70x70"),
        rows(0, 1));
    assertEquals(Arrays.asList("0: Paper Kites | 03:21 | 48x48"), rows(0, 2));
  }

  @Test
  public void artistListShowsTrackCountsAndItsTapOpensThatArtistsSongs() throws Exception {
    assertEquals(Arrays.asList(
        "0: Circuit Garden | 1 | Song | 48x48",
        "1: Mara Velde | 1 | Song | 48x48",
        "2: The Quiet Hours | 2 | Songs | 48x48"), rows(1));
    // Row 2 of the sorted artists is The Quiet Hours.
    assertEquals(Arrays.asList("0: Crossing | 01:05 | 70x70", "1: Harbor Lights | 04:03 | 70x70"),
        rows(1, 2));
  }

  @Test
  public void genreListShowsMemberCountsAndItsTapOpensThatGenresSongs() throws Exception {
    // Jazz holds Harbor Lights, Crossing and Static; row 1 opens them sorted by title.
    assertEquals(Arrays.asList("0: Folk | 1 | Song | 48x48", "1: Jazz | 3 | Songs | 48x48"), rows(2));
    assertEquals(Arrays.asList(
        "0: Crossing | 01:05 | 70x70",
        "1: Harbor Lights | 04:03 | 70x70",
        "2: Static | 02:05 | 48x48"), rows(2, 1));
  }

  @Test
  public void songListShowsTitlesInOrderWithDurations() throws Exception {
    assertEquals(Arrays.asList(
        "0: Crossing | 01:05 | 70x70",
        "1: Harbor Lights | 04:03 | 70x70",
        "2: Paper Kites | 03:21 | 48x48",
        "3: Static | 02:05 | 48x48"), rows(3));
  }

  @Test
  public void songTapOpensTheVideoSearchForItsTitleAlbumAndArtist() throws Exception {
    screen(3);
    // Row 2 of the songs is Paper Kites; no activity of the app takes the tap, so Phone gives back
    // the intent.
    Intent intent = (Intent) phone.tap(2);
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    // The query joins title, album and artist with +, and the quotes come out as %22.
    assertEquals("http://www.youtube.com/results?search_query=Paper+Kites+Say+%22When%22+Mara+Velde",
        intent.getDataString());
  }

  @Test
  public void songListKeepsItsAlbumArtCacheWhenRecreated() throws Exception {
    Activity songs = screen(3);
    // Building every row fills the retained cache with art.
    Phone.rows(songs);
    LruCache<String, Bitmap> cache =
        RetainedFragment.getInstance(songs.getFragmentManager()).mRetainedCache;
    assertTrue(cache.size() > 0);

    // The recreated screen must be a new activity that reaches the same cache object through the
    // retained fragment.
    Activity recreated = phone.recreate();
    assertNotSame(songs, recreated);
    assertSame(cache, RetainedFragment.getInstance(recreated.getFragmentManager()).mRetainedCache);
  }
}
