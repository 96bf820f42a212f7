// Plain stand-in for ShareSDK's FourSquare platform (only its NAME), not the real library.
package cn.sharesdk.foursquare;

public class FourSquare {
	public static final String NAME = "FourSquare";
}
