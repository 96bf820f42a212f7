// Plain stand-in for ShareSDK's YixinMoments platform (only its NAME), not the real library.
package cn.sharesdk.yixin.moments;

public class YixinMoments {
	public static final String NAME = "YixinMoments";
}
