// Plain stand-in for ShareSDK's Instagram platform (only its NAME), not the real library.
package cn.sharesdk.instagram;

public class Instagram {
	public static final String NAME = "Instagram";
}
