/*
 * Zips a folder tree into one archive. ZipFolderFiles opens the output stream, and addFiles
 * recurses through the subfolders, naming each entry by its path relative to srcDir with '/'
 * separators. Any read or write failure aborts the walk and makes the call return false.
 */
package com.jaldarix.engine;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * Writes every file under srcDir (names relative to it) into zipPath; filter may be null.
	 */
	public static boolean ZipFolderFiles(String srcDir, String zipPath, FileFilter filter) {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
			addFiles(out, new File(srcDir), "", filter);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void addFiles(ZipOutputStream out, File dir, String prefix, FileFilter filter) throws IOException {
		File[] files = dir.listFiles(filter);
		if (files == null) throw new IOException("not a folder: " + dir);
		byte[] buf = new byte[8192];
		for (File f : files) {
			if (f.isDirectory()) {
				// The filter applies at every level, so a rejected folder drops its whole subtree,
				// and folders get no entries of their own.
				addFiles(out, f, prefix + f.getName() + "/", filter);
				continue;
			}
			out.putNextEntry(new ZipEntry(prefix + f.getName()));
			try (InputStream in = new FileInputStream(f)) {
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			}
			out.closeEntry();
		}
	}
}
