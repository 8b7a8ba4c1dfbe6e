/*
 * Plain holder for one news entry's fields; tuji starts as an empty list so it can be appended to
 * without a null check.
 */
package cn.com.elrotor.mobile.hnrb.unit;

import java.util.ArrayList;

public class NewsItemInfo {
	public String ID;
	public String title;
	public String PublishTime;
	public String Url;
	public String pic;
	public String ypic;
	public ArrayList<String> tuji = new ArrayList<String>();
	public String Hits;
	public String reply;
	public String IsAtlas;
	public int IsPic;
	public int IsTitle;
	public int zt;

}
