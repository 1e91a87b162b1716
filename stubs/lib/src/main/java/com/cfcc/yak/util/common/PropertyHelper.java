/*
 * Stand-in for the financial software maker's framework (which cannot be had): its settings, read from
 * yak.properties on the class path.
 */
package com.cfcc.yak.util.common;

import java.io.InputStream;
import java.util.Properties;

public class PropertyHelper {
	private static Properties settings;

	public static synchronized String getProperty(String key) {
		if (settings == null) {
			settings = new Properties();
			try (InputStream in = PropertyHelper.class.getClassLoader().getResourceAsStream("yak.properties")) {
				if (in != null)
					settings.load(in);
			} catch (java.io.IOException e) {
				throw new IllegalStateException("cannot read yak.properties", e);
			}
		}
		return settings.getProperty(key);
	}
}
