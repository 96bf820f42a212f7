// Plain stand-in for ShareSDK's GooglePlus platform (only its NAME), not the real library.
package cn.sharesdk.google;

public class GooglePlus {
	public static final String NAME = "GooglePlus";
}
