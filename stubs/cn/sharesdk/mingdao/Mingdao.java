// Plain stand-in for ShareSDK's Mingdao platform (only its NAME), not the real library.
package cn.sharesdk.mingdao;

public class Mingdao {
	public static final String NAME = "Mingdao";
}
