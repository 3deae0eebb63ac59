/*
 * Holds one media id string through a getter and setter.
 */
package com.telvalia.util;

public class WeImage {
	private String MediaId;
	public String getMediaId(){
		return MediaId;
	}
	public void setMediaId(String mediaId) {
		MediaId = mediaId;
	}
	
}
