// Plain stand-in for ShareSDK's KaiXin platform (only its NAME), not the real library.
package cn.sharesdk.kaixin;

public class KaiXin {
	public static final String NAME = "KaiXin";
}
