/*
 * Holds a name, a preview URL and a preview image in slots 0 to 2 for getData.
 */
package com.bratalio.banzi.async;

public class preview_Item {

	public String[] str = new String[4];
	public preview_Item(String name, String preview_url, String preview_image){
		str[0] = name;
		str[1] = preview_url;
		str[2] = preview_image;
	}

	public String getData(int where){
		return str[where];
	}

}
