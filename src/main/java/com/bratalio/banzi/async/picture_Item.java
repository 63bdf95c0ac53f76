/*
 * Stores six picture fields in constructor order, from name at 0 to code at 5, returned by getData
 * index.
 */
package com.bratalio.banzi.async;

public class picture_Item {

	public String[] str = new String[6];
	public picture_Item(String name, String picture_url, String picture_image, String use, String coin, String code){
		str[0] = name;
		str[1] = picture_url;
		str[2] = picture_image;
		str[3] = use;
		str[4] = coin;
		str[5] = code;
	}

	public String getData(int where){
		return str[where];
	}

}
