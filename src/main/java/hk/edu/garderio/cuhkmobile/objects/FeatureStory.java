/*
 * Holds one feature story's ID, title, raw image bytes and source URL, plus a needDelete flag that
 * starts true for every new instance and can be changed only through SetNeedDelete.
 */
package hk.edu.garderio.cuhkmobile.objects;

public class FeatureStory {
	private int storyID;
	private String title;
	private byte[] image;
	private String originalURL;
	private boolean needDelete;

	public FeatureStory(int storyID, String title, byte[] image, String originalURL) {
		this.storyID = storyID;
		this.title = title;
		this.image = image;
		this.originalURL = originalURL;
		this.needDelete = true;
	}

	public int GetStoryID() {
		return storyID;
	}

	public String GetTitle() {
		return title;
	}

	public byte[] GetImage() {
		return image;
	}

	public String GetOriginalURL() {
		return originalURL;
	}

	public boolean GetNeedDelete(){
		return needDelete;
	}
	
	public void SetNeedDelete(boolean needDelete){
		this.needDelete = needDelete;
	}
}
