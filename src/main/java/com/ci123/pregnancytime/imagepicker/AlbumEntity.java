package com.ci123.pregnancytime.imagepicker;

import java.io.Serializable;
import java.util.List;

/**
 * One album (a media-store bucket, or the recent photos) as AlbumHelper builds it. count is the
 * number of pictures in imageList; imgIds holds their ids to skip repeats.
 */
public class AlbumEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public int count = 0;
	public String albumName;
	public List<ImageEntity> imageList;
	public List<String> imgIds;
}
