/*
 * Holds one paper entry's ID, ClassCN text, image URL and image id, all set by the single
 * constructor.
 */
package cn.com.elrotor.mobile.hnrb.unit;

public class NewsPaperInfo {
	
	public int ID;
	public String ClassCN;
	public String imageUrl;
	public int imageId = 0;
	
	public NewsPaperInfo(int iD, String imageUrl, int imageId,String ClassCN) {
		super();
		this.ID = iD;
		this.imageUrl = imageUrl;
		this.imageId = imageId;
		this.ClassCN = ClassCN;
	}

	
}
