/*
 * Holds downloaded image bytes keyed by URL, and saves or loads the whole object with Java
 * serialization. The map is synchronized so that download threads and the UI thread can share it.
 * toImageCache returns a new empty cache on any failure, such as a missing file or unreadable
 * data. fromImageCache drops write errors, so neither method throws.
 */
package com.bratalio.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * url 별로 받은 이미지 바이트를 담는 캐시 (파일로 저장/복원)
 */
public class ImageCache implements Serializable {

	/**
	 * Serialized together with the object; the keys are Strings and the values are byte arrays.
	 */
	private Map<String, byte[]> images = Collections.synchronizedMap(new HashMap<String, byte[]>());

	public byte[] get(String url) {
		return images.get(url);
	}

	public void put(String url, byte[] data) {
		// Putting the same URL again replaces the earlier bytes.
		images.put(url, data);
	}

	// 저장된 캐시를 읽는다. 실패하면 빈 캐시
	public static ImageCache toImageCache(String file) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return (ImageCache) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return new ImageCache();
		}
	}

	public static void fromImageCache(String file, ImageCache cache) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(cache);
			out.close();
		} catch (Exception e) {
		}
	}
}
