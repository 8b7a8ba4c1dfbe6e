/*
 * Copies a file out of the app's assets to a folder on external storage. execute opens the asset
 * on the calling thread and hands the stream, target path and folder to a new thread. That thread
 * runs copyFile under a lock, so copies started here run one after another.
 */
package cn.com.elrotor.mobile.hnrb.unit;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class saveAssetsToSd {
	
	String lock = "";
	private Context context;

	public saveAssetsToSd(Context context) {
		this.context = context;
	}

	private void copyFile(Obj obj) {

		synchronized (lock) {
			OutputStream os = null;
			try {
				// When external storage is not mounted nothing is written, but the finally block
				// still closes the asset stream.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File folder = new File(obj.folder);
					folder.mkdirs();

					os = new FileOutputStream(obj.fileDir);
					byte[] buf = new byte[10 * 1024];
					InputStream in = obj.in;
					while (true) {
						int l = in.read(buf);
						if (l == -1) {
							break;
						}
						os.write(buf, 0, l);
						os.flush();
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (os != null) {
						os.close();
					}
					obj.in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 在后台线程中把assets里的文件复制到sdpath目录
	public void execute(String filename, String sdpath) {

		try {

			InputStream in = context.getAssets().open(filename);
			// The target path is the folder plus the file name, so "a.png" copied into "/x" gives
			// "/x/a.png".
			String fileDir = sdpath + "/" + filename;

			final Obj obj = new Obj();
			obj.in = in;
			obj.fileDir = fileDir;
			obj.folder = sdpath;

			new Thread(){
				@Override
				public void run() {
					copyFile(obj);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class Obj {
		String fileDir;
		String folder;
		InputStream in;
	}

}
