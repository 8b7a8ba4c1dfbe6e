package cn.com.elrotor.mobile.hnrb.versionupdate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.com.elrotor.mobile.hnrb.unit.Content;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Observable;

/**
 * 版本更新：后台取服务器的版本信息，有新版本时下载安装包并校验MD5，
 * 然后通知观察者 "autoupdate_got_update"
 */
public class AutoUpdateApk extends Observable {
	public static final String AUTOUPDATE_GOT_UPDATE = "autoupdate_got_update";
	private static final String UPDATE_URL = "https://app.newsportal.example/3g/api/?action=update&product="
			+ Preferences.PRODUCT_NAME + "&platform=" + Preferences.PLATFORM;
	private static boolean mobileUpdates = false;
	private final Context context;
	private UpdateInfo updateInfo;

	public AutoUpdateApk(Context context) {
		this.context = context;
	}

	/** 移动网络下也检查更新（默认只在WIFI下） */
	public static void enableMobileUpdates() {
		mobileUpdates = true;
	}

	public UpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	public void checkUpdatesManually() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network == null || !network.isConnected()
				|| (network.getType() != ConnectivityManager.TYPE_WIFI && !mobileUpdates)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkUpdate();
			}
		}).start();
	}

	private void checkUpdate() {
		try {
			UpdateInfo info;
			InputStream in = new URL(UPDATE_URL).openStream();
			try {
				info = UpdateParser.parse(in);
			} finally {
				in.close();
			}
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			if (info == null || Integer.parseInt(info.getVersionCode().trim()) <= versionCode) {
				return;
			}
			String fileName = info.getUrl().substring(info.getUrl().lastIndexOf('/') + 1);
			File dir = new File(Content.getLocalFolder());
			dir.mkdirs();
			File file = new File(dir, fileName);
			String md5 = download(info.getUrl(), file);
			if (!md5.equals(info.getMD5())) {
				file.delete();
				return;
			}
			info.setFileName(fileName);
			info.setFilePath(file.getAbsolutePath());
			updateInfo = info;
			setChanged();
			notifyObservers(AUTOUPDATE_GOT_UPDATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 下载到 file，返回其MD5（小写十六进制） */
	private static String download(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = conn.getInputStream();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				digest.update(buf, 0, n);
			}
		} finally {
			if (out != null) {
				out.close();
			}
			in.close();
			conn.disconnect();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
