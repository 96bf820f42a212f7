// Plain stand-in for ShareSDK's Douban platform (only its NAME), not the real library.
package cn.sharesdk.douban;

public class Douban {
	public static final String NAME = "Douban";
}
