// Plain stand-in for ShareSDK's YouDao platform (only its NAME), not the real library.
package cn.sharesdk.youdao;

public class YouDao {
	public static final String NAME = "YouDao";
}
