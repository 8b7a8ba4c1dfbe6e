package cn.com.elrotor.mobile.hnrb.downlloadfilebythreadpoint;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 多线程下载：把文件分成 threadCount 段并行下载到 saveDir/fileName
 */
public class DownloadFileUtils {
	private final String url;
	private final File file;
	private final int threadCount;
	private final DownloadFileCallback callback;
	private volatile long fileSize = 0;
	private final AtomicLong totalReadSize = new AtomicLong();

	public DownloadFileUtils(String url, String saveDir, String fileName, int threadCount,
			DownloadFileCallback callback) {
		this.url = url;
		this.file = new File(saveDir, fileName);
		this.threadCount = Math.max(1, threadCount);
		this.callback = callback;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getTotalReadSize() {
		return totalReadSize.get();
	}

	/** 阻塞直到下载完成，结果通过回调返回 */
	public void downloadFile() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("HEAD");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || conn.getContentLength() < 0) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			fileSize = conn.getContentLength();
			conn.disconnect();
			file.getParentFile().mkdirs();
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			raf.setLength(fileSize);
			raf.close();
			long block = (fileSize + threadCount - 1) / threadCount;
			Part[] parts = new Part[threadCount];
			for (int i = 0; i < threadCount; i++) {
				parts[i] = new Part(i * block, Math.min(fileSize, (i + 1) * block) - 1);
				parts[i].start();
			}
			for (Part part : parts) {
				part.join();
			}
			for (Part part : parts) {
				if (part.error != null) {
					throw part.error;
				}
			}
			callback.downloadSuccess(file);
		} catch (Exception e) {
			file.delete();
			callback.downloadError(e, e.toString());
		}
	}

	/** 下载 [start, end] 这一段 */
	private class Part extends Thread {
		private final long start;
		private final long end;
		Exception error;

		Part(long start, long end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public void run() {
			if (end < start) {
				return;
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					conn.disconnect();
					throw new java.io.IOException("HTTP " + conn.getResponseCode());
				}
				InputStream in = conn.getInputStream();
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				try {
					raf.seek(start);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						raf.write(buf, 0, n);
						totalReadSize.addAndGet(n);
					}
				} finally {
					raf.close();
					in.close();
				}
			} catch (Exception e) {
				error = e;
			}
		}
	}
}
