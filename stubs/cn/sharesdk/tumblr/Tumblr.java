// Plain stand-in for ShareSDK's Tumblr platform (only its NAME), not the real library.
package cn.sharesdk.tumblr;

public class Tumblr {
	public static final String NAME = "Tumblr";
}
