// Plain stand-in for ShareSDK's Flickr platform (only its NAME), not the real library.
package cn.sharesdk.flickr;

public class Flickr {
	public static final String NAME = "Flickr";
}
