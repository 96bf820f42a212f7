// Plain stand-in for ShareSDK's Line platform (only its NAME), not the real library.
package cn.sharesdk.line;

public class Line {
	public static final String NAME = "Line";
}
