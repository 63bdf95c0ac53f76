/*
 * Keeps a theme, an image index and a name in slots 0 to 2, read back by getData index.
 */
package com.bratalio.banzi.async;

public class cartoon_Theme {

	public String[] str = new String[3];
	public cartoon_Theme(String theme, String imgidx, String name){
		str[0] = theme;
		str[1] = imgidx;
		str[2] = name;
	}

	public String getData(int where){
		return str[where];
	}

}
