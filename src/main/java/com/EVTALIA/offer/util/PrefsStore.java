/*
 * Sets one key in a properties file while keeping the others: it loads the existing file if there
 * is one, changes the key and writes the whole set back. I/O errors are printed and the change is
 * lost; comment becomes the file's header line.
 */
package com.EVTALIA.offer.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 以 key=value 的形式保存到属性文件
 **/
public class PrefsStore {

	public static void saveValue(String path, String key, String value, String comment) {
		Properties properties = new Properties();
		File file = new File(path);
		try {
			if (file.exists()) {
				FileInputStream in = new FileInputStream(file);
				properties.load(in);
				in.close();
			}
			properties.setProperty(key, value);
			FileOutputStream out = new FileOutputStream(file);
			properties.store(out, comment);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
