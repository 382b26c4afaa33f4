// Stand-in for the phone that the app runs on: it does the device's part under Robolectric and no
// more. It fills the media provider stand-in with a library, gives the device mounted external
// storage with a size, launches the manifest's launcher activity, taps list rows and follows the
// intents as Android would, and prints each screen once its loads have finished. Start it with
//   mvn -B -q test -Dtest=Phone -Dlibrary=FILE -Dtaps=LIST
// FILE holds one track a line, tab-separated: title, artist, album, genre, duration in ms and album
// art path (empty for none); LIST is the comma-separated row positions to tap, one screen after
// another.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class Phone {

  /** 1 GiB of external storage in 4 KiB blocks. */
  private static final int STORAGE_BLOCKS = 262144;

  private ActivityController<? extends Activity> screen;

  @Test
  public void start() throws Exception {
    setUp();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("library")))) {
      String[] fields = line.split("\t", -1);
      if (fields.length >= 5) {
        String art = fields.length > 5 && !fields[5].isEmpty() ? fields[5] : null;
        addTrack(fields[0], fields[1], fields[2], fields[3], Long.parseLong(fields[4]), art);
      }
    }
    print(launch());
    for (String position : System.getProperty("taps", "").split(",")) {
      if (!position.trim().isEmpty()) {
        Object next = tap(Integer.parseInt(position.trim()));
        if (next instanceof Intent) {
          System.out.println("-> " + ((Intent) next).getAction() + " " + ((Intent) next).getData());
        } else {
          print((Activity) next);
        }
      }
    }
  }

  /** Registers the media provider and gives the device mounted external storage with a size. */
  public static void setUp() {
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(),
        STORAGE_BLOCKS, STORAGE_BLOCKS, STORAGE_BLOCKS);
  }

  /** Adds one track to the library, as the media scanner would find it. */
  public static void addTrack(String title, String artist, String album, String genre,
      long duration, String albumArt) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Audio.Media.TITLE, title);
    values.put(MediaStore.Audio.Media.ARTIST, artist);
    values.put(MediaStore.Audio.Media.ALBUM, album);
    values.put(MediaStore.Audio.Media.GENRE, genre);
    values.put(MediaStore.Audio.Media.DURATION, duration);
    values.put(MediaStore.Audio.Albums.ALBUM_ART, albumArt);
    RuntimeEnvironment.getApplication().getContentResolver()
        .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
  }

  /** Starts the manifest's launcher activity. */
  public Activity launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    return start(intent, context.getPackageManager().resolveActivity(intent, 0));
  }

  /**
   * Taps a row of the current screen's list. Gives the app's activity that the tap starts, after
   * pausing and stopping the current one, or the intent when no activity of the app takes it.
   */
  public Object tap(int position) throws Exception {
    ListView list = ((ListActivity) screen.get()).getListView();
    // The clicked view is null here, whereas a real tap passes the tapped row to the listener.
    list.performItemClick(null, position, list.getItemIdAtPosition(position));
    settle();
    Intent intent = shadowOf(screen.get()).getNextStartedActivity();
    ResolveInfo info = screen.get().getPackageManager().resolveActivity(intent, 0);
    if (info == null) {
      return intent;
    }
    screen.pause().stop();
    return start(intent, info);
  }

  /** Recreates the current screen, as turning the phone does. */
  public Activity recreate() throws InterruptedException {
    screen.recreate();
    settle();
    return screen.get();
  }

  /** The rows of a screen's list: the position, the row's texts and its icon's size. */
  public static List<String> rows(Activity activity) throws InterruptedException {
    ListView list = ((ListActivity) activity).getListView();
    ListAdapter adapter = list.getAdapter();
    List<View> views = new ArrayList<>();
    for (int position = 0; position < adapter.getCount(); position++) {
      views.add(adapter.getView(position, null, list));
    }
    settle();
    List<String> rows = new ArrayList<>();
    for (View view : views) {
      List<String> cells = new ArrayList<>();
      String icon = "";
      ViewGroup row = (ViewGroup) view;
      for (int child = 0; child < row.getChildCount(); child++) {
        View cell = row.getChildAt(child);
        if (cell instanceof TextView) {
          cells.add(((TextView) cell).getText().toString());
        } else if (cell instanceof ImageView) {
          Bitmap bitmap = ((BitmapDrawable) ((ImageView) cell).getDrawable()).getBitmap();
          icon = bitmap.getWidth() + "x" + bitmap.getHeight();
        }
      }
      cells.add(icon);
      rows.add(rows.size() + ": " + String.join(" | ", cells));
    }
    return rows;
  }

  /** Waits until the background work is done and its results have reached the main thread. */
  public static void settle() throws InterruptedException {
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    int quiet = 0;
    while (quiet < 2) {
      main.idle();
      Thread.sleep(10);
      boolean done = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && main.isIdle();
      quiet = done ? quiet + 1 : 0;
    }
  }

  private Activity start(Intent intent, ResolveInfo info) throws Exception {
    Class<? extends Activity> activity = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    screen = Robolectric.buildActivity(activity, intent).setup();
    settle();
    return screen.get();
  }

  private static void print(Activity activity) throws InterruptedException {
    System.out.println("== " + activity.getClass().getSimpleName());
    for (String row : rows(activity)) {
      System.out.println(row);
    }
  }
}
