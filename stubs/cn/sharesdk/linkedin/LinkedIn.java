// Plain stand-in for ShareSDK's LinkedIn platform (only its NAME), not the real library.
package cn.sharesdk.linkedin;

public class LinkedIn {
	public static final String NAME = "LinkedIn";
}
