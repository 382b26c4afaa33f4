/*
 * Static helpers wrap java.io.File and file streams behind string paths, with "/" as the separator
 * the cache uses to join paths. Data output streams open in append mode while plain output streams
 * truncate. delete removes directories recursively, and the size helper can include
 * subdirectories.
 */
package com.brabevo.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSystem
{
	public static String separator = "/";

	public FileSystem()
	{
	}

	public static long directorySize(String pathName, boolean includeSubDirs)
	{
		long size = 0;
		// listFiles returns null for a missing path or a plain file, which leaves the size at 0.
		File[] files = new File(pathName).listFiles();

		if (files != null)
		{
			for (int i=0; i<files.length; i++) {
				if (!files[i].isDirectory())
					size += files[i].length();
				else if (includeSubDirs)
					size += directorySize(files[i].getPath(), true);
			}
		}

		return size;
	}

	public static boolean exists(String locator)
	{
		File file = new File(locator);

		return file.exists();
	}

	public static void mkpath(String locator)
	{
		File directory = new File(locator);

		directory.mkdirs();
	}

	public static InputStream openInputStream(String path) throws FileNotFoundException
	{
		return new FileInputStream(path);
	}

	public static DataInputStream openDataInputStream(String path) throws FileNotFoundException
	{
		return new DataInputStream(new FileInputStream(path));
	}

	public static OutputStream openOutputStream(String path) throws FileNotFoundException
	{
		// Opens without append, so an existing file at the path is truncated.
		return new FileOutputStream(path);
	}

	public static DataOutputStream openDataOutputStream(String path) throws FileNotFoundException
	{
		// The true flag appends, so writers add records after any existing content.
		return new DataOutputStream(new FileOutputStream(path, true));
	}

	public static void delete(String path)
	{
		File file = new File(path);

		// A directory goes to rmdir because File.delete fails on a non-empty directory.
		if (!file.isDirectory())
			file.delete();
		else
			rmdir(file);

	}

	public static void deleteIfExists(String path)
	{
		File file = new File(path);

		if (file.exists())
			file.delete();
	}

	public static long getFileSize(String locator)
	{
		File file = new File(locator);

		return file.length();

	}

	public static void rename(String path, String newPath)
	{
		File file = new File(path);

		file.renameTo(new File(newPath));
	}

	private static void rmdir(File file)
	{

		if (file.isDirectory())
		{
			File[] files = file.listFiles();
			// Children are deleted before the directory itself, depth first.
			for (int i=0; i<files.length; i++) {
				rmdir(files[i]);
			}
		}

		file.delete();
	}

}
