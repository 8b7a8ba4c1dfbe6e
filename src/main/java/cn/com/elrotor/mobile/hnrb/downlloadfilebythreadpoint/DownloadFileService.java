/*
 * Downloads files one at a time on a background thread and shows their progress in a single
 * notification. onStartCommand reads a url extra and either starts it with startDownloadFile or,
 * when isDownloadList is not empty, queues it in waitDownloadList. startDownloadFile runs
 * DownloadFileUtils on a new thread and schedules a Timer that posts updateProgress to handler
 * every 500 ms, and handler reads the size counters from downloadFileUtils. callback turns the
 * result into a downloadSuccess or downloadError message. handler then cancels the timer, starts
 * the next queued url or stops the service, and broadcasts the outcome.
 */
package cn.com.elrotor.mobile.hnrb.downlloadfilebythreadpoint;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 在后台下载文件并在通知栏显示进度的服务
 */
public class DownloadFileService extends Service {

	/**
	 * init creates the timer and its task. They are cancelled and set to null when a download
	 * ends, and startDownloadFile rebuilds them, because a cancelled Timer or TimerTask cannot be
	 * scheduled again.
	 */
	private TimerTask task;
	private Timer timer;
	
	private Notification notification;
	private NotificationManager notificationManager;
	private RemoteViews remoteViews;
	private DownloadFileUtils downloadFileUtils;
	
	private final int notificationID = 1;
	/**
	 * handler chooses its branch by msg.what, so these three message codes must stay distinct from
	 * each other.
	 */
	private final int updateProgress = 1;
	private final int downloadSuccess = 2;
	private final int downloadError = 3;
	private final String TAG = "DownloadFileService";

	/**
	 * Set by onStartCommand, and by handler when it takes the next url off the queue.
	 */
	String url;//文件下载地址
	private String filename;//文件名称
	private String filePath;//文件保存路径
	
	public static final String Result_BroadCast_Error = "DownloadFile_Error";
	public static final String Result_BroadCast_Success = "DownloadFile_Success";

	private ArrayList<String> waitDownloadList = new ArrayList<String>();//等待下载的文件列表
	/**
	 * startDownloadFile adds a url only when this list is empty or has just been cleared by
	 * handler, so it holds at most one url.
	 */
	private ArrayList<String> isDownloadList = new ArrayList<String>();//正在下载的文件列表
	public DownloadFileService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;//不支持client-service方式
	}

	@Override
	public void onCreate() {
		
		init();//初始化数据
	}

	private void init() {
		
		//文件保存文件夹
		filePath = Environment.getExternalStorageDirectory()+"/hnrb";
		
		//通知栏提示
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The same notification object carries both the progress updates and the final message, so
		// each notify with notificationID replaces the previous one.
		notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = "正在下载。。。";
		remoteViews = new RemoteViews(getPackageName(), R.layout.down_notification);
		remoteViews.setImageViewResource(R.id.IconIV, R.drawable.ic_launcher);
		
		timer = new Timer();

		// The first startDownloadFile call schedules this task; later downloads build their own
		// pair after the previous one was cancelled.
		task = new TimerTask() {
			@Override
			public void run() {

				handler.sendEmptyMessage(updateProgress);//更新进度条
			}
		};
	}
	
	/**
	 * 更新UI 、判断是否下载完毕
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == updateProgress){
				long fileSize = downloadFileUtils.getFileSize();//文件总大小
				long totalReadSize = downloadFileUtils.getTotalReadSize();//文件已经下载了的部分的大小
				// Nothing is shown until some bytes have arrived. The percentage keeps two
				// decimals: 512 of 2048 bytes gives 51200/2048 = 25.0, shown as 25.00% with a bar
				// value of 25.
				if(totalReadSize > 0){
					float size = totalReadSize * 100f;
					float progress = size / fileSize;
					DecimalFormat format = new DecimalFormat("0.00");
					String ProgressStr = format.format(progress);

					remoteViews.setTextViewText(R.id.nameTv, filename);
					remoteViews.setTextViewText(R.id.progressTv, "已下载" + ProgressStr + "%");//更新通知栏内容
					remoteViews.setProgressBar(R.id.progressBar, 100, (int)progress, false);//更新进度条
					notification.contentView = remoteViews;
					notification.contentIntent = PendingIntent.getActivity(DownloadFileService.this, 0, new Intent("android.intent.action.VIEW"), 0);
					notificationManager.notify(notificationID, notification);
				}
			} else if(msg.what == downloadSuccess){
				remoteViews.setTextViewText(R.id.nameTv, filename);
				remoteViews.setTextViewText(R.id.progressTv, "下载完成");
				remoteViews.setProgressBar(R.id.progressBar, 100, 100, false);
				notification.contentView = remoteViews;
				
				// Tapping the finished notification opens the saved file, with the type chosen by
				// getMIMEType from the file's extension.
				File file = new File(filePath,filename);
				Uri uri = Uri.fromFile(file);
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri, getMIMEType(filename));
				PendingIntent updatePendingIntent = PendingIntent.getActivity(DownloadFileService.this, 0,installIntent, 0);
				notification.setLatestEventInfo(DownloadFileService.this, filename, "下载完成.", updatePendingIntent);
				notificationManager.notify(notificationID, notification);
				// Cancelling here stops the progress messages; startDownloadFile creates a fresh
				// timer and task for the next url.
				if(timer!=null && task!=null){
					timer.cancel();
					task.cancel();
					timer = null;
					task = null;
				}
				Toast.makeText(getApplicationContext(), filename + "下载完成,保存于" + filePath, Toast.LENGTH_SHORT).show();

				// The active list is cleared before the next queued url starts, so it then holds
				// only that new entry. With an empty queue the service stops itself.
				isDownloadList.clear();
				if(waitDownloadList!=null && waitDownloadList.size()>0){
					url = waitDownloadList.get(0);
					startDownloadFile(url);
					waitDownloadList.remove(0);
				}else{
					stopService(new Intent(getApplicationContext(),DownloadFileService.class));//停止服务
				}
				//发送下载成功的广播，通知调用者
				Intent intent = new Intent(Result_BroadCast_Success);
				sendBroadcast(intent);
			} else if(msg.what == downloadError){
				if(timer!=null && task!=null){
					timer.cancel();
					task.cancel();
					timer = null;
					task = null;
				}
				// On error the progress notification is removed rather than updated.
				notificationManager.cancel(notificationID);
				isDownloadList.clear();
				if(waitDownloadList!=null && waitDownloadList.size()>0){
					url = waitDownloadList.get(0);
					startDownloadFile(url);
					waitDownloadList.remove(0);
				}else{
					stopService(new Intent(getApplicationContext(),DownloadFileService.class));//停止服务
				}

				//发送下载失败的广播，通知调用者
				Intent intent = new Intent(Result_BroadCast_Error);
				sendBroadcast(intent);
			}
		};
	};
	
	/**
	 * 下载文件 的结果回调
	 */
	DownloadFileCallback callback = new DownloadFileCallback() {
		
		@Override
		public void downloadSuccess(Object result) {
			// Posting a message moves result handling onto the handler's thread, whichever thread
			// DownloadFileUtils calls back from.
			handler.sendEmptyMessage(downloadSuccess);
		}
		
		@Override
		public void downloadError(Exception e, String error) {
			handler.sendEmptyMessage(downloadError);
		}
	};
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {//进程被杀后系统重启服务时没有参数，没有要下载的文件
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		url = intent.getStringExtra("url");//调用者传来的参数
		//如果当前下载列表不为空
		if(!isDownloadList.isEmpty()){
			// A url that arrives while another file is downloading waits here, and handler starts
			// it when the current download ends.
			waitDownloadList.add(url);
		}else{
			startDownloadFile(url);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void startDownloadFile(final String downloadurl) {

		// A null or empty url is ignored: nothing is added to isDownloadList and no timer is
		// scheduled.
		if (!TextUtils.isEmpty(downloadurl)) {
			isDownloadList.add(downloadurl);
			new Thread(new Runnable() {

				@Override
				public void run() {
					
					// The file name is the text after the last slash, so a url ending in
					// /files/report.pdf is saved as report.pdf in filePath. A url with no slash is
					// used whole.
					filename = downloadurl.substring(downloadurl.lastIndexOf("/") + 1);
					downloadFileUtils = new DownloadFileUtils(
							downloadurl, 
							filePath, 
							filename, 
							1, 
							callback);
					downloadFileUtils.downloadFile();
				}
			}).start();

			//上一个任务结束后计时器已被取消，需要重新创建
			if (timer == null || task == null) {
				timer = new Timer();
				task = new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(updateProgress);//更新进度条
					}
				};
			}
			// The first progress update comes 500 ms after the start, then one every 500 ms until
			// handler cancels the timer.
			timer.schedule(task, 500, 500);//开始监控下载进度
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "DownloadFileService is onDestory...");
		super.onDestroy();
	}

	/**
	 * 根据文件名称返回文件的MIME类别
	 * @param fName
	 * @return
	 */
	private String getMIMEType(String fName){
		//取得文件的后缀名
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String type = mimeTypeMap.getMimeTypeFromExtension(end);
		if(type == null){
			type = "*/*";
		}
		return type;
	}

}
