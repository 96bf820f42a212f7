// Plain stand-in for ShareSDK's SohuMicroBlog platform (only its NAME), not the real library.
package cn.sharesdk.sohu.microblog;

public class SohuMicroBlog {
	public static final String NAME = "SohuMicroBlog";
}
