/*
 * Plain holder for one reply's content, author, dateline and avatar strings.
 */
package cn.com.elrotor.mobile.hnrb.unit;

public class ReplysItem {

	public String content;
	public String author;
	public String dateline;
	public String avatar;
}
