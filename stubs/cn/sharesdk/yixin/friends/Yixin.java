// Plain stand-in for ShareSDK's Yixin platform (only its NAME), not the real library.
package cn.sharesdk.yixin.friends;

public class Yixin {
	public static final String NAME = "Yixin";
}
