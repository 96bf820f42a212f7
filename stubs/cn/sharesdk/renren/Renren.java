// Plain stand-in for ShareSDK's Renren platform (only its NAME), not the real library.
package cn.sharesdk.renren;

public class Renren {
	public static final String NAME = "Renren";
}
