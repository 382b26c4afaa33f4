/*
 * Exercises DiskLruCache through its streams: put commits an entry by closing an output stream,
 * and read drains an input stream. Most tests then close the cache and open it again on the same
 * directory, to check that entries and size come back from the journal. Each test gets a fresh
 * temporary folder from the rule, and sizes are content bytes against a 1000-byte limit.
 */
package com.brabevo.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskLruCacheTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The cache subfolder is only a path here; the last test creates it with mkpath before it writes
   * a journal into it.
   */
  private String directory() {
    return folder.getRoot() + "/cache";
  }

  /**
   * Every byte is the key's first character, so contents of different keys differ and the length
   * alone sets the size: content("b", 3) is three 'b' bytes. An empty key would throw.
   */
  private static byte[] content(String key, int length) {
    byte[] content = new byte[length];
    Arrays.fill(content, (byte) key.charAt(0));
    return content;
  }

  private static void put(DiskLruCache cache, String key, int length) throws IOException {
    OutputStream os = cache.openOutputStream(key);
    os.write(content(key, length));
    os.close();
  }

  private static byte[] read(DiskLruCache cache, String key) throws IOException {
    InputStream is = cache.openInputStream(key);
    byte[] content = is.readAllBytes();
    is.close();
    return content;
  }

  @Test
  public void entriesReadBackAndSurviveReopeningAfterAnEviction() throws IOException {
    DiskLruCache cache = DiskLruCache.open(directory(), 1000);
    put(cache, "a", 300);
    put(cache, "b", 300);
    put(cache, "c", 300);
    put(cache, "d", 300);
    // Four 300-byte entries make 1200 bytes against the limit of 1000, so the oldest, a, is
    // expected to go, leaving 900.
    assertFalse(cache.containsKey("a"));
    assertEquals(900, cache.size());
    cache.close();

    cache = DiskLruCache.open(directory(), 1000);
    assertEquals(900, cache.size());
    assertFalse(cache.containsKey("a"));
    assertArrayEquals(content("b", 300), read(cache, "b"));
    assertArrayEquals(content("d", 300), read(cache, "d"));
    cache.close();
  }

  @Test
  public void theLeastRecentlyReadEntryGoesFirst() throws IOException {
    DiskLruCache cache = DiskLruCache.open(directory(), 1000);
    put(cache, "a", 300);
    put(cache, "b", 300);
    put(cache, "c", 300);
    // Reading a makes it the most recently used, so when d brings the total to 1200, b is now the
    // oldest and is expected to go.
    read(cache, "a");
    put(cache, "d", 300);
    assertTrue(cache.containsKey("a"));
    assertFalse(cache.containsKey("b"));
    cache.close();
  }

  @Test
  public void closingAReadStreamClosesItsFile() throws IOException {
    DiskLruCache cache = DiskLruCache.open(directory(), 1000);
    put(cache, "a", 300);
    InputStream is = cache.openInputStream("a");
    is.close();
    assertThrows(IOException.class, is::read);
    cache.close();
  }

  @Test
  public void writingAKeyAgainCountsOnlyItsNewContent() throws IOException {
    DiskLruCache cache = DiskLruCache.open(directory(), 1000);
    put(cache, "a", 300);
    put(cache, "a", 200);
    // The second write replaces the first, so 200 is expected, not 500.
    assertEquals(200, cache.size());
    cache.close();

    cache = DiskLruCache.open(directory(), 1000);
    assertEquals(200, cache.size());
    assertArrayEquals(content("a", 200), read(cache, "a"));
    cache.close();
  }

  @Test
  public void aWriteThatNeverClosedIsGoneAfterReopening() throws IOException {
    DiskLruCache cache = DiskLruCache.open(directory(), 1000);
    cache.openOutputStream("a").write(content("a", 300));
    cache.close();

    cache = DiskLruCache.open(directory(), 1000);
    assertFalse(cache.containsKey("a"));
    cache.close();
  }

  /**
   * At 1200 bytes this entry stays above the limit even with everything else evicted; the timeout
   * fails the test instead of letting an eviction loop run on.
   */
  @Test(timeout = 10000)
  public void anEntryLargerThanTheCacheEvictsTheCleanOnesAndDoesNotHang() throws IOException {
    DiskLruCache cache = DiskLruCache.open(directory(), 1000);
    put(cache, "a", 300);
    put(cache, "big", 1200);
    assertFalse(cache.containsKey("a"));
    assertArrayEquals(content("big", 1200), read(cache, "big"));
    cache.close();
  }

  @Test
  public void manyWritesRebuildTheJournalAndKeepEveryEntry() throws IOException {
    DiskLruCache cache = DiskLruCache.open(directory(), 1000);
    for (int i = 0; i < 30; i++) {
      put(cache, "k" + i, 10);
    }
    cache.close();
    long journal = FileSystem.getFileSize(directory() + "/journal");

    cache = DiskLruCache.open(directory(), 1000);
    assertEquals(300, cache.size());
    for (int i = 0; i < 30; i++) {
      assertTrue(cache.containsKey("k" + i));
    }
    cache.close();
    // Thirty 10-byte entries fit under the limit, so none is evicted; the journal measured after
    // the first close must stay under 600 bytes, 20 per entry.
    assertTrue(journal < 30 * 2 * 10);
  }

  @Test
  public void aJournalThatIsNotTheCachesIsDroppedAndTheCacheStartsEmpty() throws IOException {
    FileSystem.mkpath(directory());
    // A journal written with DataOutputStream but headed by another class name, naming x with 5,
    // and a 5-byte file x beside it.
    try (DataOutputStream journal = new DataOutputStream(new FileOutputStream(directory() + "/journal"))) {
      journal.writeUTF("some.other.Cache");
      journal.writeInt(1);
      journal.writeInt(1);
      journal.writeUTF("x");
      journal.writeInt(5);
    }
    try (OutputStream x = new FileOutputStream(directory() + "/x")) {
      x.write(content("x", 5));
    }

    // The foreign journal is expected to be ignored: x is unknown and the size is 0, but new
    // entries still work.
    DiskLruCache cache = DiskLruCache.open(directory(), 1000);
    assertFalse(cache.containsKey("x"));
    assertEquals(0, cache.size());
    put(cache, "y", 5);
    assertArrayEquals(content("y", 5), read(cache, "y"));
    cache.close();
  }
}
