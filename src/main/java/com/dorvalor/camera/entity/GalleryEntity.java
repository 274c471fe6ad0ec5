package com.dorvalor.camera.entity;

/**
 * One album of the device's photos: its media-store bucket, the newest photo as cover and how
 * many photos it holds.
 */
public class GalleryEntity {

	private String bucket_id;
	private String bucket_name;
	private String image_path;
	private int count;

	public GalleryEntity(String bucket_id, String bucket_name, String image_path, int count) {
		this.bucket_id = bucket_id;
		this.bucket_name = bucket_name;
		this.image_path = image_path;
		this.count = count;
	}

	/** null for the album of all photos. */
	public String getBucket_id() {
		return bucket_id;
	}

	public String getBucket_name() {
		return bucket_name;
	}

	public String getImage_path() {
		return image_path;
	}

	public int getCount() {
		return count;
	}
}
