package cn.com.elrotor.mobile.hnrb.downlloadfilebythreadpoint;

/**
 * 下载文件
 */
public interface DownloadFileCallback {
	
	/**
	 *  下载成功的回调
	 * @param result
	 */
	void downloadSuccess(Object result);
	
	/**
	 *  下载失败后的回调
	 * @param e
	 * @param error
	 */
	void downloadError(Exception e, String error);
}
