// Plain stand-in for ShareSDK's Platform (a share target known by its name), not the real library.
package cn.sharesdk.framework;

public class Platform {
	private final String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
