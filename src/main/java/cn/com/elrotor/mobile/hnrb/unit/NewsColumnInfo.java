/*
 * Persists news column definitions in an ActiveAndroid table, one row per column with a title,
 * classid, type code, adclassid and orders value. savelist and clear wrap their per-row saves and
 * deletes in one transaction, getAll reads the rows back and deleteItem removes rows by classid.
 */
package cn.com.elrotor.mobile.hnrb.unit;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "NewsColumnInfo")
public class NewsColumnInfo extends Model {
	@Column(name = "title")
	public String title;
	
	@Column(name = "classid")
	public int classid;
	
	@Column(name = "adclassid")
	public int adclassid;
	
	@Column(name = "type")
	public int type;
	
	@Column(name = "orders")
	public int orders;
	
	public static final int typeNormal = 555;
	public static final int typeContainAd = 556;
	
	public NewsColumnInfo() {
		super();
	};
	
	public NewsColumnInfo(String title, int classid, int type,int adclassid) {
		super();
		this.title = title;
		this.classid = classid;
		this.type = type;
		this.adclassid = adclassid;
		this.orders = 0;
	}
	
	/**
	 * Constructors without an orders argument set it to 0, and those without adclassid leave it at
	 * the int default of 0.
	 */
	public NewsColumnInfo(String title, int classid, int type) {
		super();
		this.title = title;
		this.classid = classid;
		this.type = type;
		this.orders = 0;
	}
	
	public NewsColumnInfo(int orders, String title, int classid, int type,int adclassid) {
		super();
		this.title = title;
		this.classid = classid;
		this.type = type;
		this.adclassid = adclassid;
		this.orders = orders;
	}
	
	public NewsColumnInfo(int orders, String title, int classid, int type) {
		super();
		this.title = title;
		this.classid = classid;
		this.type = type;
		this.orders = orders;
	}
	
	public static void savelist(ArrayList<NewsColumnInfo> list){
		// Grouping the saves in one transaction makes the list land all or nothing: if any save
		// throws, setTransactionSuccessful is skipped and endTransaction rolls the batch back.
		ActiveAndroid.beginTransaction();
		try {
			for (int i = 0; i < list.size(); i++) {
				NewsColumnInfo item = list.get(i);
				item.save();
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	public static List<NewsColumnInfo> getAll(Context context) {

		// No orderBy is applied, so the orders column does not affect the order of the returned
		// rows.
		return new Select().from(NewsColumnInfo.class).execute();

	}
	
	public static void deleteItem(int  classid) {

		// Removes every row with this classid.
		new Delete().from(NewsColumnInfo.class).where("classid = ?", classid).execute();
	}

	public static void clear(Context context) {
		ArrayList<NewsColumnInfo> list = (ArrayList<NewsColumnInfo>) getAll(context);
		// Deleting row by row inside one transaction means either every row goes or, when a delete
		// throws, none of them do.
		ActiveAndroid.beginTransaction();
		try {
			for (int i = 0; i < list.size(); i++) {
				NewsColumnInfo item = list.get(i);
				item.delete();
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}

	}
}
