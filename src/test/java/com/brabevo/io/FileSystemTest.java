/*
 * Checks that FileSystem.directorySize counts only the root's 10-byte file when not asked to
 * recurse, and adds the subfolder's 20-byte file, giving 30, when asked.
 */
package com.brabevo.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void directorySizeCountsSubdirectoriesOnlyWhenAsked() throws IOException {
    Files.write(folder.newFile("a").toPath(), new byte[10]);
    File sub = folder.newFolder("sub");
    Files.write(new File(sub, "b").toPath(), new byte[20]);

    assertEquals(10, FileSystem.directorySize(folder.getRoot().getPath(), false));
    assertEquals(30, FileSystem.directorySize(folder.getRoot().getPath(), true));
  }
}
