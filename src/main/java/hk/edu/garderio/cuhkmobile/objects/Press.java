/*
 * Holds one news item. Its publication date arrives as a database-format string and is parsed into
 * a Calendar once in the constructor. GetDisplayPubDate formats that Calendar through
 * DateTimeManager each time it is called, and the image is kept as raw bytes.
 */
package hk.edu.garderio.cuhkmobile.objects;

import hk.edu.garderio.cuhkmobile.util.DateTimeManager;

import java.util.Calendar;

public class Press {
	private int newsID;
	private String title;
	private Calendar pubDate;
	private byte[] image;
	private String link;

	public Press(int newsID, String title, String pubDate, byte[] image, String link) {
		this.newsID = newsID;
		this.title = title;
		this.pubDate = DateTimeManager.ConvertStringToCalendarWithDBFormat(pubDate);
		this.image = image;
		this.link = link;
	}

	public int GetNewsID() {
		return newsID;
	}

	public String GetTitle() {
		return title;
	}

	public Calendar GetPubDate() {
		return pubDate;
	}

	public String GetDisplayPubDate() {
		return DateTimeManager.ConvertDateToString(this.pubDate);
	}

	public byte[] GetImage() {
		return image;
	}
	
	public String GetLink() {
		return link;
	}

}
