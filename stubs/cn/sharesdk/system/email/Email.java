// Plain stand-in for ShareSDK's Email platform (only its NAME), not the real library.
package cn.sharesdk.system.email;

public class Email {
	public static final String NAME = "Email";
}
