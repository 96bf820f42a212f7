// Plain stand-in for ShareSDK's Pinterest platform (only its NAME), not the real library.
package cn.sharesdk.pinterest;

public class Pinterest {
	public static final String NAME = "Pinterest";
}
