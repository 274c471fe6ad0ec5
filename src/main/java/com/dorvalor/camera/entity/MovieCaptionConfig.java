/*
 * Holds a version and a list of caption items, each with two text lines.
 */
package com.dorvalor.camera.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class MovieCaptionConfig extends BaseItem{

	public String version;
	/**
	 * Inner and non-static, so each item needs an enclosing config instance.
	 */
	public class MovieCaptionItem implements Serializable{

		public String cn_line;
		public String en_line;
	}
	
	public ArrayList<MovieCaptionItem> movieLines; 

}
