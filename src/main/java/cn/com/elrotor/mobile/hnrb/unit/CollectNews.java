/*
 * Stores collected news ids in an ActiveAndroid table; hasCollect and deleteItem both match rows
 * by nid.
 */
package cn.com.elrotor.mobile.hnrb.unit;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = "CollectNews")
public class CollectNews extends Model {
	
	@Column(name = "nid")
	public String nid;

	public static boolean hasCollect(String nid) {

		// Any matching row counts, and with duplicate nids the random order just picks one of
		// them.
		CollectNews news = new Select().from(CollectNews.class).where("nid = ?", nid).orderBy("RANDOM()").executeSingle();

		if(news != null){
			return true;
		}else{
			return false;
		}
	}
	
	public static void deleteItem(String nid) {

		// Removes every row with this nid, duplicates included.
		new Delete().from(CollectNews.class).where("nid = ?", nid).execute();
	}
}
