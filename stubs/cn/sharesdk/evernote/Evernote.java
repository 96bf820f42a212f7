// Plain stand-in for ShareSDK's Evernote platform (only its NAME), not the real library.
package cn.sharesdk.evernote;

public class Evernote {
	public static final String NAME = "Evernote";
}
