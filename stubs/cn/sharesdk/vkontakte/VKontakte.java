// Plain stand-in for ShareSDK's VKontakte platform (only its NAME), not the real library.
package cn.sharesdk.vkontakte;

public class VKontakte {
	public static final String NAME = "VKontakte";
}
