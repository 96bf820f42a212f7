// Plain stand-in for ShareSDK's Facebook platform (only its NAME), not the real library.
package cn.sharesdk.facebook;

public class Facebook {
	public static final String NAME = "Facebook";
}
