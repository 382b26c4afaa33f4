/*
 * Keeps a size-bounded cache of files in one directory, with recency order held in memory and
 * replayed from an append-only journal. Opening reads the journal, rebuilds the entry list and
 * discards entries whose writes never finished, then keeps a journal stream open in append mode.
 * Streams handed out by the cache log GET, DIRTY, CLEAN and REMOVE records, and writers evict
 * least recently used entries before a write would pass the byte limit. Once enough records pile
 * up beyond one per live entry, the journal is rewritten from the in-memory list. List, size and
 * journal changes run under the cache object's monitor, which a background thread also waits on.
 */
package com.brabevo.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class DiskLruCache implements Runnable
{
	/**
	 * Number of surplus journal records tolerated before the journal is rewritten; the checks use
	 * a strict greater-than, so the eleventh surplus record triggers it.
	 */
	private final static int CLEANUP_THRESHOLD = 10;
	private final static int VERSION = 1;

	/**
	 * Record tags written as an int at the start of each journal record; only a CLEAN record
	 * carries a trailing content length.
	 */
	private final static int DIRTY = 0;
	private final static int CLEAN = 1;
	private final static int GET = 2;
	private final static int REMOVE = 3;

	private final static String JOURNAL_FILE = "journal";

	private String directory;
	private String journalFile;
	/**
	 * Byte budget checked before each write; trim evicts entries to stay within it.
	 */
	private long maxSize;
	/**
	 * Bytes of clean entries plus the bytes written so far by open writers; a rewritten key's old
	 * length is subtracted in putDirty.
	 */
	private long size;
	/**
	 * Journal records beyond one per live entry, raised by each GET, CLEAN and REMOVE record and
	 * reset to zero by rebuildJournal.
	 */
	int redundantEntries;
	private boolean workerThreadInterrupt;
	private Thread workerThread;

	private DataOutputStream jos;
	private LruEntries lruEntries;
	/**
	 * Points at the cache itself, so the inner streams lock the same monitor as the synchronized
	 * public methods.
	 */
	private DiskLruCache thisCacheInstance;

	public static DiskLruCache open(String directory, long maxSize) throws IOException
	{
		DiskLruCache cache = new DiskLruCache(directory, maxSize);

		cache.createIfMissingAndOpen();

		// The flag and thread are set up after the journal is ready, so the worker never sees a
		// half-loaded cache.
		cache.workerThreadInterrupt = false;
		cache.workerThread = new Thread(cache);

		// The worker thread inside the JVM can now interact with the LRU cache.
		cache.workerThread.start();

		// Lock object shared by the cache streams
		cache.thisCacheInstance = cache;

		return cache;
	}

	public void close() throws IOException
	{
		synchronized (this)
		{
			// Setting the flag under the lock and notifying wakes the worker out of wait so its
			// loop can exit.
			workerThreadInterrupt = true;
			notifyAll();
		}
		try 
		{
		        // Wait for the thread to stop
		        workerThread.join();
		} 
		catch (InterruptedException ex)
		{
		        // TODO Handle error
		        ex.printStackTrace();
		}

		// The journal stream is closed only after join, so the worker can no longer swap it in
		// rebuildJournal.
		jos.close();
	}

	public synchronized boolean containsKey(String key)
	{
		return lruEntries.containsKey(key);
	}

	public synchronized void flush() throws IOException
	{
		jos.flush();
	}

	public synchronized boolean remove(String key) throws IOException
	{
		Entry entry = lruEntries.get(key);
		// Don't allow removal of dirty entries because the file output
		// stream would continue writing to a deleted file.
		// The file is cleared on next open.
		if (entry == null || entry.dirty) return false;

		// Entry files live directly under the cache directory, named by their key.
		String path = directory + FileSystem.separator + key;

		FileSystem.delete(path);
		size -= entry.contentLength;
		lruEntries.remove(key);

		// The REMOVE record lets readJournalEntry drop the key and subtract its length on the next
		// open.
		jos.writeInt(REMOVE);
		jos.writeUTF(key);

		redundantEntries++;
		if (redundantEntries > CLEANUP_THRESHOLD)
			rebuildJournal();

		return true;
	}

	public synchronized void removeAll() throws IOException
	{
		// The journal stream is closed before the directory holding the journal is deleted.
		if (jos != null)
			jos.close();
		size = 0;
		lruEntries.clear();

		FileSystem.delete(directory);
		// With the entry list empty this writes a journal holding only the header, then reopens it
		// for appending.
		createIfMissingAndOpen();
	}

	public synchronized long size()
	{
		return size;
	}

	public synchronized InputStream openInputStream(String name) throws IOException
	{
		CacheInputStream cis = new CacheInputStream();

		cis.open(name);

		return cis;
	}

	public synchronized OutputStream openOutputStream(String name) throws IOException
	{
		CacheOutputStream cos = new CacheOutputStream();

		cos.open(name);

		return cos;
	}

	@Override
	public void run()
	{
		try
		{
			synchronized (this)
			{
				// wait releases the monitor, so other callers proceed while the worker sleeps;
				// after each wakeup it rebuilds the journal if the surplus passed the threshold.
				while (!workerThreadInterrupt)
				{

					wait();

					if (redundantEntries > CLEANUP_THRESHOLD)
					{
						try
						{
							rebuildJournal();
						}
						catch (IOException ex)
						{
							// TODO Handle error
							ex.printStackTrace();
						}
					}
				}
			}
		}
		catch (InterruptedException ex)
		{
			// TODO Handle this
			ex.printStackTrace();
		}
	}

	private class CacheInputStream extends InputStream
	{
		private InputStream is;

		private void open(String name) throws IOException
		{
			// Missing keys and keys still being written are refused before any file is opened.
			Entry entry = lruEntries.get(name);

			if (entry == null) throw new IOException("File not found");

			if (entry.dirty) throw new IOException("Access denied");

			is = FileSystem.openInputStream(directory + FileSystem.separator + name);

			// Entry list and journal updates are not atomic so we have to synchronize

			synchronized (thisCacheInstance)
			{
				// Removing and putting back the same entry moves it to the tail, marking it most
				// recently used.
				lruEntries.put(name, lruEntries.remove(name));
				jos.writeInt(GET);
				jos.writeUTF(entry.name);

				redundantEntries++;
				if (redundantEntries > CLEANUP_THRESHOLD)
					rebuildJournal();
			}
		}

		@Override
		public int read() throws IOException
		{
			return is.read();
		}

		@Override
		public int read(byte[] b) throws IOException
		{
			return is.read(b);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			return is.read(b, off, len);
		}

		@Override
		public void close() throws IOException
		{
			is.close();
		}
	}

	private class CacheOutputStream extends OutputStream
	{
		private String name;
		private String path;
		private OutputStream os;
		private int contentLength;

		private void open(String name) throws IOException
		{
			this.name = name;
			this.path = directory + FileSystem.separator + name;
			// Bytes go to a temporary file beside the final path, so a reader never sees a partial
			// file under the key's name.
			os = FileSystem.openOutputStream(path + ".tmp");

			// Entry list and journal updates are not atomic so we have to synchronize
			synchronized (thisCacheInstance)
			{
				// The entry is marked dirty and the DIRTY record flushed before any data is
				// written, so an interrupted write is found and cleaned up on the next open.
				putDirty(name);

				jos.writeInt(DIRTY);
				jos.writeUTF(name);
				jos.flush();
			}
		}

		@Override
		public void write(int b) throws IOException
		{
			synchronized (thisCacheInstance)
			{
				// Trimming to maxSize - 1 leaves room for the one byte: with maxSize 100 and size
				// 100, trim(99) runs first and size ends at most 100.
				if (size > maxSize - 1)
					trim(maxSize - 1);

				os.write(b);
				contentLength++;
				size++;
			}
		}

		@Override
		public void write(byte[] b) throws IOException
		{
			write(b, 0, b.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			synchronized (thisCacheInstance)
			{
				// Same idea for a block: with maxSize 100, size 90 and len 20, 90 > 80, so
				// trim(80) evicts until size is at most 80 and the write ends at most 100.
				if (size > maxSize - len)
					trim(maxSize - len);

				os.write(b, off, len);
				contentLength += len;
				size += len;
			}
		}

		@Override
		public void close() throws IOException
		{
			os.close();

			// The finished file takes the key's name only after its stream is closed.
			FileSystem.rename(path + ".tmp", path);

			synchronized (thisCacheInstance)
			{
				// A new clean entry replaces the dirty one and lands at the tail; size was already
				// raised during the writes.
				Entry entry = new Entry(name, false);
				entry.contentLength = contentLength;

				lruEntries.put(name, entry);

				jos.writeInt(CLEAN);
				jos.writeUTF(entry.name);
				// The length is written as an int, so content past the int range would not be
				// recorded correctly.
				jos.writeInt(entry.contentLength);

				redundantEntries++;
				if (redundantEntries > CLEANUP_THRESHOLD)
					rebuildJournal();
			}
		}
	}

	private DiskLruCache(String directory, long maxSize)
	{
		this.directory = directory;
		this.maxSize = maxSize;
		// The journal sits inside the cache directory itself, so removeAll's directory delete also
		// deletes it.
		this.journalFile = directory + FileSystem.separator + JOURNAL_FILE;
		this.lruEntries = new LruEntries();
	}

	private void createIfMissingAndOpen() throws IOException
	{
		if (!FileSystem.exists(directory))
			FileSystem.mkpath(directory);

		// A missing journal is created with just the class name and version, so readJournal always
		// finds a header.
		if (!FileSystem.exists(journalFile))
			writeJournal();

		try
		{
			readJournal();
			processJournal();
		}
		catch (IOException e)
		{
			// TODO: report error
			removeAll();
		}
		if (jos != null)
			jos.close();
		// Data output streams open in append mode, so new records follow those already read.
		jos = FileSystem.openDataOutputStream(journalFile);
	}

	private void readJournal() throws IOException
	{
		DataInputStream dis = FileSystem.openDataInputStream(journalFile);

		try
		{
			int entries = 0;

			String expectedClassName = getClass().getName();
			String actualClassName = dis.readUTF();

			// The header must match this class name and VERSION; otherwise the IOException leads
			// createIfMissingAndOpen to wipe the cache.
			if (!actualClassName.equals(expectedClassName)) throw new IOException("invalid class");

			if (dis.readInt() != VERSION) throw new IOException("invalid version");

			// Read entries until the end of the journal is reached
			try
			{
				// The loop ends only by an exception, normally EOF past the last record; a
				// truncated final record ends it the same way.
				for (;;)
				{
					readJournalEntry(dis);
					entries++;
				}
			}
			catch (IOException e)
			{
				// Example: 15 records read with 3 entries left gives 12 surplus, which passes 10
				// and rewrites the journal.
				redundantEntries = entries - lruEntries.size();
				if (redundantEntries > CLEANUP_THRESHOLD)
					rebuildJournal();
			}
		}
		finally
		{
			dis.close();
		}
	}

	private void readJournalEntry(DataInputStream dis) throws IOException
	{
		int action = dis.readInt();
		String key = dis.readUTF();

		switch (action)
		{
			case DIRTY:
				putDirty(key);
				break;
			case CLEAN:
				Entry entry = new Entry(key, false);
				entry.contentLength = dis.readInt();
				size += entry.contentLength;
				lruEntries.put(key, entry);
				break;
			case GET:
				// Replaying GET moves the key to the tail, restoring the recency order of the last
				// session.
				lruEntries.put(key, lruEntries.remove(key));
				break;
			case REMOVE:
				Entry removed = lruEntries.remove(key);
				if (removed != null)
					size -= removed.contentLength;
				break;
		}
	}

	/**
	 * Marks a key as being written; the old content of a rewritten key no longer counts toward
	 * size.
	 */
	private void putDirty(String key)
	{
		Entry old = lruEntries.get(key);
		if (old != null)
			size -= old.contentLength;
		lruEntries.put(key, new Entry(key, true));
	}

	private void rebuildJournal() throws IOException
	{
		if (jos != null)
			jos.close();

		writeJournal();
		jos = FileSystem.openDataOutputStream(journalFile);
		redundantEntries = 0;
	}

	/**
	 * The new journal is built in a temporary file and renamed over the old one; the stale temp
	 * file is deleted first because the data stream opens in append mode.
	 */
	private void writeJournal() throws IOException
	{
		String tmpFile = journalFile + ".tmp";
		FileSystem.deleteIfExists(tmpFile);
		DataOutputStream dos = FileSystem.openDataOutputStream(tmpFile);

		try
		{
			dos.writeUTF(getClass().getName());
			dos.writeInt(VERSION);

			// Entries are written from head to tail, so replaying the file rebuilds the same LRU
			// order.
			Entry entry = lruEntries.first();
			while (entry != null)
			{
				if (entry.dirty)
				{
					dos.writeInt(DIRTY);
					dos.writeUTF(entry.name);
				}
				else
				{
					dos.writeInt(CLEAN);
					dos.writeUTF(entry.name);
					dos.writeInt(entry.contentLength);
				}

				entry = entry.next();
			}
		}
		finally
		{
			dos.close();
		}
		FileSystem.rename(tmpFile, journalFile);
	}

	/**
	 * Dirty entries at load time belong to writes that never closed; both the temporary and the
	 * final file are discarded, and so is the entry.
	 */
	private void processJournal()
	{
		Entry entry = lruEntries.first();
		while (entry != null)
		{
			if (entry.dirty)
			{
				FileSystem.deleteIfExists(directory + FileSystem.separator + entry.name + ".tmp");
				FileSystem.deleteIfExists(directory + FileSystem.separator + entry.name);
				// Unlinking leaves the entry's own next pointer intact, so the walk continues to
				// the following entry.
				lruEntries.remove(entry.name);
			}
			entry = entry.next();
		}
	}

	private void trim(long newSize) throws IOException
	{
		// Removes from the head, the least recently used entry; a dirty entry, still being
		// written, makes remove return false, so it is passed over.
		Entry entry = lruEntries.first();
		while (size > newSize && entry != null)
		{
			// next is taken before remove, which may unlink the current entry and write a REMOVE
			// record.
			Entry next = entry.next();
			remove(entry.name);
			entry = next;
		}
	}

	/**
	 * Pairs a Hashtable for lookup with a doubly linked list whose head is the least recently used
	 * entry and whose tail is the most recently used.
	 */
	private final class LruEntries
	{
		private Hashtable<String, Entry> entries = new Hashtable<String, Entry>();

		private Entry head;
		private Entry tail;
		public LruEntries()
		{
		}

		public boolean containsKey(String key)
		{
			return entries.containsKey(key);
		}

		public Entry get(String key)
		{
			return entries.get(key);
		}

		public void put(String key, Entry e)
		{
			// The new entry is appended before the old one for the same key is unlinked, so a
			// re-put of the same key moves it to the tail.
			append(e);
			Entry oldEntry = entries.put(key, e);

			if (oldEntry != null)
				remove(oldEntry);
		}

		public Entry remove(String key)
		{
			Entry e = entries.remove(key);
			if (e != null)
				remove(e);

			return e;
		}

		public void clear()
		{
			entries.clear();
			head = null;
			tail = null;
		}

		public Entry first()
		{
			return head;
		}

		private void append(Entry e)
		{
			e.previous = tail;
			e.next = null;

			if (head == null)
				head = e;

			if (tail != null)
				tail.next = e;

			tail = e;
		}

		/**
		 * Unlinks only from the list; callers keep the Hashtable in step.
		 */
		private void remove(Entry e)
		{
			if (e.previous != null)
				e.previous.next = e.next;

			if (e.next != null)
				e.next.previous = e.previous;

			if (head == e)
				head = e.next;

			if (tail == e)
				tail = e.previous;
		}

		public int size()
		{
			return entries.size();
		}
	}

	private class Entry
	{
		String name;
		int contentLength;
		boolean dirty;

		private Entry next;
		private Entry previous;

		public Entry(String name, boolean dirty)
		{
			this.name = name;
			this.dirty = dirty;
		}

		public final Entry next()
		{
			return next;
		}
	}

	/**
	 * Walks the list from head to tail, reading each entry's dirty flag without producing output.
	 */
	void journalToString()
	{
		Entry entry = lruEntries.first();

		while (entry != null)
		{
			boolean b = entry.dirty;

			entry = entry.next();
		}
	}
}
