// Plain stand-in for ShareSDK's Dropbox platform (only its NAME), not the real library.
package cn.sharesdk.dropbox;

public class Dropbox {
	public static final String NAME = "Dropbox";
}
