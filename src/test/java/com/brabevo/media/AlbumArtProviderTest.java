/*
 * Tests AlbumArtProvider at a 40x30 thumbnail size. Art is loaded either from a file path or by
 * album id through the test media provider that setUp registers before each test. The first test
 * builds a second provider on the same name to show that flushed art survives on disk.
 */
package com.brabevo.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtProviderTest {

  private static final String ART = "stubs/example/night-ferry.png";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    Phone.setUp();
  }

  @Test
  public void artIsScaledToTheThumbnailAndKeptOnDiskAfterItsFileIsGone() throws Exception {
    File art = new File(folder.getRoot(), "art.png");
    Files.copy(Paths.get(ART), art.toPath());

    AlbumArtProvider provider = new AlbumArtProvider(context, "AlbumArt", 40, 30);
    provider.setL2Cache(0.10f);
    Bitmap bitmap = provider.getLocalBitmap("7", art.getPath());
    assertEquals(40, bitmap.getWidth());
    assertEquals(30, bitmap.getHeight());
    provider.flush();
    // The art is flushed before its file is deleted, so the reopened provider can find key 7 only
    // in what the first one stored.
    art.delete();

    AlbumArtProvider reopened = new AlbumArtProvider(context, "AlbumArt", 40, 30);
    reopened.setL2Cache(0.10f);
    assertEquals(40, reopened.getLocalBitmap("7", art.getPath()).getWidth());
    // Key 8 was never stored and its file is gone, so null is expected.
    assertNull(reopened.getLocalBitmap("8", art.getPath()));
  }

  @Test
  public void artIsFoundThroughMediaStoreByAlbumId() {
    Phone.addTrack("Harbor Lights", "The Quiet Hours", "Night Ferry", "Jazz", 243000, ART);
    Phone.addTrack("Paper Kites", "Mara Velde", "Say \"When\"", "Folk", 201000, null);

    AlbumArtProvider provider = new AlbumArtProvider(context, "AlbumArt", 40, 30);
    // Album ids follow the order of insertion into a fresh table: 1 is Night Ferry, which has art,
    // and 2 is Say "When", which was added with null art.
    assertEquals(30, provider.getLocalBitmap("1").getHeight());
    assertNull(provider.getLocalBitmap("2"));
  }
}
