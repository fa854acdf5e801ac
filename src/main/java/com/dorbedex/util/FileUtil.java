/*
 * Looks up one key in the omnytraq.properties asset, returning null when the key is absent.
 */
package com.dorbedex.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileUtil {

	public static String getProperty(String value, Context context) throws IOException {
		Properties p = new Properties();
		AssetManager assetManager = context.getAssets();
		// The file is reopened and parsed on every call; a missing asset throws IOException to the
		// caller.
		try (InputStream in = assetManager.open("omnytraq.properties")) {
			p.load(in);
		}
		return p.getProperty(value);
	}
	
}
