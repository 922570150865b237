package com.jaldarix.engine;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	/**
	 * The folder sub inside the app's private files folder.
	 */
	public static String getSystemFilesPath(Context context, String sub) {
		return new File(context.getFilesDir(), sub).getAbsolutePath();
	}

	public static boolean createDir(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * The subfolders of dir; an empty list, never null, when it has none or is no folder.
	 */
	public static List<File> getSubDir(File dir) {
		List<File> list = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) list.add(f);
			}
		}
		return list;
	}

	public static boolean deleteDir(String path) {
		return delete(new File(path));
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		return !file.exists() || file.delete();
	}

	private static boolean delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) delete(f);
		}
		return !file.exists() || file.delete();
	}

	/**
	 * Copies a file, or a folder with all it holds, to dst.
	 */
	public static boolean copy(String src, String dst) {
		File from = new File(src);
		File to = new File(dst);
		if (from.isDirectory()) {
			if (!to.isDirectory() && !to.mkdirs()) return false;
			File[] files = from.listFiles();
			if (files == null) return false;
			for (File f : files) {
				if (!copy(f.getAbsolutePath(), new File(to, f.getName()).getAbsolutePath())) return false;
			}
			return true;
		}
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A file of that name in the app's cache folder; null when the folder can't be had.
	 */
	public static File getTempFile(Context context, String name) {
		File dir = context.getCacheDir();
		if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) return null;
		return new File(dir, name);
	}
}
