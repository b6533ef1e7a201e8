/*
 * Stand-in for the ad SDK's AdManager, which is not rebuilt here: it takes the app's keys and
 * does nothing with them.
 */
package net.youmi.android;

public class AdManager {
	public static void init(String appId, String appSecret, int requestInterval,
			boolean testMode) {
	}
}
