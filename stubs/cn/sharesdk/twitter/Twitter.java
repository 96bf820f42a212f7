// Plain stand-in for ShareSDK's Twitter platform (only its NAME), not the real library.
package cn.sharesdk.twitter;

public class Twitter {
	public static final String NAME = "Twitter";
}
