// Plain stand-in for ShareSDK's TencentWeibo platform (only its NAME), not the real library.
package cn.sharesdk.tencent.weibo;

public class TencentWeibo {
	public static final String NAME = "TencentWeibo";
}
