package cn.com.elrotor.mobile.hnrb.unit;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 应用缓存的大小与清除（内部与外部缓存目录；登录信息、栏目和数据库不动）
 */
public class DataCleanManager {

	public static void cleanApplicationData(Context context) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
	}

	public static String getCacheSize(Context context) {
		long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
		return getFormatSize(size);
	}

	private static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getFolderSize(f);
			}
		}
		return size;
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteContents(f);
				f.delete();
			}
		}
	}

	private static String getFormatSize(double size) {
		String[] units = { "B", "KB", "MB", "GB" };
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat("0.00").format(size) + units[unit];
	}
}
