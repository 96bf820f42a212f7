// Plain stand-in for ShareSDK's SohuSuishenkan platform (only its NAME), not the real library.
package cn.sharesdk.sohu.suishenkan;

public class SohuSuishenkan {
	public static final String NAME = "SohuSuishenkan";
}
