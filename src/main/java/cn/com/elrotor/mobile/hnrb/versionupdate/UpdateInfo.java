/*
 * Plain mutable holder for one update record: version code and name, download URL, description,
 * app name, package MD5, and a file name and path. UpdateParser fills all but the file name and
 * path. Every field starts null except versionCode, which defaults to "0", so a record built from
 * input with no update element still carries that code.
 */
package cn.com.elrotor.mobile.hnrb.versionupdate;

public class UpdateInfo {

	// 版本编号，默认0
	private String versionCode = "0";
	// 版本名称
	private String versionName;
	// 下载地址
	private String url;
	// 描述信息
	private String description;
	// 应用名称
	private String name;
	// 下载包的MD5
	private String md5;
	// 下载包文件名
	private String fileName;
	// 下载包文件路径
	private String filePath;

	
	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The MD5 reaches this field already lowercased when UpdateParser sets it; the setter itself
	 * leaves the case as given.
	 */
	public String getMD5() {
		return md5;
	}

	public void setMD5(String mD5) {
		md5 = mD5;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public String toString() {
		return "UpdateInfo [versionCode=" + versionCode + ", versionName="
				+ versionName + ", url=" + url + ", description=" + description
				+ ", name=" + name + ", md5=" + md5 + ", fileName=" + fileName
				+ ", filePath=" + filePath + "]";
	}

	
}
