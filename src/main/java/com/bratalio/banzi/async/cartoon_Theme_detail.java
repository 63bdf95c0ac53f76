/*
 * Stores its ten constructor arguments in parameter order in slots 0 to 9, for example coin at 2
 * and code at 9. getData with an index outside 0 to 9 throws.
 */
package com.bratalio.banzi.async;

public class cartoon_Theme_detail {

	public String[] str = new String[10];
	public cartoon_Theme_detail(String imgcode, String name, String coin, String use, String cartoon_detail_count, String theme, String theme_name, String theme_img, String theme_index, String code){
	
		str[0] = imgcode;
		str[1] = name;
		str[2] = coin;
		str[3] = use;
		str[4] = cartoon_detail_count;
		str[5] = theme;
		str[6] = theme_name;
		str[7] = theme_img;
		str[8] = theme_index;
		str[9] = code;
	}

	public String getData(int where){
		return str[where];
	}

}
