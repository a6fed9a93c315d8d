package com.ci123.pregnancytime.imagepicker;

import java.io.Serializable;

/**
 * One picture of the device's media store, as AlbumHelper reads it. Serializable because lists of
 * these travel to ImageGridActivity as the "imagelist" extra.
 */
public class ImageEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String imageId;
	public String imagePath;
	/** DATE_TAKEN in milliseconds as a string; may be null. */
	public String takeTime;
	public boolean isSelected = false;
}
