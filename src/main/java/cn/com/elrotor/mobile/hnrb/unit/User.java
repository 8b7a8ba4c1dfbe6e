/*
 * Stores user records in an ActiveAndroid table; getUser returns one row whose username matches,
 * or null when none does.
 */
package cn.com.elrotor.mobile.hnrb.unit;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "User")
public class User extends Model{
	@Column(name = "username")
	public String username;
	@Column(name = "auth")
	public String auth;
	@Column(name = "user_agent")
	public String user_agent;
	@Column(name = "uid")
	public String uid;
	@Column(name = "photo")
	public String photo;
	@Column(name = "mobile")
	public String mobile;

	public static User getUser(String username) {

		// When usernames are duplicated, the RANDOM() order means a different matching row may
		// come back on each call.
		User user = new Select().from(User.class).where("username = ?", username).orderBy("RANDOM()").executeSingle();

		return user;
	}
}
