// Plain stand-in for ShareSDK's NetEaseMicroBlog platform (only its NAME), not the real library.
package cn.sharesdk.netease.microblog;

public class NetEaseMicroBlog {
	public static final String NAME = "NetEaseMicroBlog";
}
