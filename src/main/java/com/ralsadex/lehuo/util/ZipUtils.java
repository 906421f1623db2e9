/*
 * Unpacks a zip archive into a folder, recreating the entry paths stored in it, and packs a list
 * of files into a new archive as flat top-level entries. Both methods copy bytes through one 8 KB
 * buffer per call and close their streams in finally blocks. An IOException partway through leaves
 * whatever was already written in place.
 */
package com.ralsadex.lehuo.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip helpers: unpack an archive keeping its entry paths, pack files flat by name.
 */
public class ZipUtils {

	private static final int BUFF_SIZE = 8 * 1024;

	/** Extracts every entry of zipFile into folderPath, keeping the paths stored in the archive. */
	public static void upZipFile(File zipFile, String folderPath) throws IOException {
		File folder = new File(folderPath);
		// Canonical paths resolve .. segments and links, so the check below compares the real
		// locations.
		String base = folder.getCanonicalPath();
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			byte[] buffer = new byte[BUFF_SIZE];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folder, entry.getName());
				String path = target.getCanonicalPath();
				// An entry must land in the folder or below it. For example, an entry named ../x
				// resolves beside the folder and aborts the whole extraction with an IOException.
				if (!path.equals(base) && !path.startsWith(base + File.separator)) {
					throw new IOException("Entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Archives need not hold separate directory entries, so each file's parent folders
				// are created here.
				File parent = target.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				InputStream in = new BufferedInputStream(zf.getInputStream(entry));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
				try {
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.flush();
				} finally {
					in.close();
					out.close();
				}
			}
		} finally {
			zf.close();
		}
	}

	/** Writes the files into zipFile, each as a top-level entry named after the file. */
	public static void zipFiles(File[] files, File zipFile) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(zipFile), BUFF_SIZE));
		try {
			byte[] buffer = new byte[BUFF_SIZE];
			for (File file : files) {
				// Only the bare name is stored, so two files with the same name from different
				// folders collide, and putNextEntry rejects the second one with a ZipException.
				zos.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new BufferedInputStream(new FileInputStream(file), BUFF_SIZE);
				try {
					int len;
					while ((len = in.read(buffer)) != -1) {
						zos.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
			zos.flush();
		} finally {
			zos.close();
		}
	}
}
