/*
 * Zips a folder with two files, a binary one and a UTF-8 JSON one, using ZipUtils.zipFiles. It
 * then unpacks the zip into a fresh folder with ZipUtils.upZipFile and checks that each file comes
 * back byte for byte under its own name at the top of the output folder.
 */
package com.ralsadex.lehuo.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ZipUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aFoldersFilesComeBackFromTheirZip() throws IOException {
		File folder = tmp.newFolder("story");
		File cover = new File(folder, "cover.jpg");
		File data = new File(folder, "data.json");
		Files.write(cover.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 0, 1, 2});
		Files.write(data.toPath(), "[{\"id\":\"1\"}]".getBytes("UTF-8"));
		// The zip is created outside the story folder, so it is not among the files listFiles
		// passes to zipFiles.
		File zip = new File(tmp.getRoot(), "story.zip");

		ZipUtils.zipFiles(folder.listFiles(), zip);
		File out = tmp.newFolder("out");
		ZipUtils.upZipFile(zip, out.getPath());

		assertArrayEquals(Files.readAllBytes(cover.toPath()), Files.readAllBytes(new File(out, "cover.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(data.toPath()), Files.readAllBytes(new File(out, "data.json").toPath()));
	}
}
