package hk.edu.garderio.cuhkmobile.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of a gallery, as the gallery feed lists it. Parcelable so that the list can be put
 * into the intent that opens galleryzoom.
 */
public class GalleryInfo implements Parcelable {
	private String description;
	private String link;
	private String linkThumbnail;
	private int isLandscape;
	private int width;
	private int height;

	public GalleryInfo(String description, String link, String linkThumbnail, int isLandscape, int width, int height) {
		this.description = description;
		this.link = link;
		this.linkThumbnail = linkThumbnail;
		this.isLandscape = isLandscape;
		this.width = width;
		this.height = height;
	}

	private GalleryInfo(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt());
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public String getLinkThumbnail() {
		return linkThumbnail;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Written in the constructor's order, which the Parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(description);
		dest.writeString(link);
		dest.writeString(linkThumbnail);
		dest.writeInt(isLandscape);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public static final Parcelable.Creator<GalleryInfo> CREATOR = new Parcelable.Creator<GalleryInfo>() {
		public GalleryInfo createFromParcel(Parcel in) {
			return new GalleryInfo(in);
		}

		public GalleryInfo[] newArray(int size) {
			return new GalleryInfo[size];
		}
	};
}
