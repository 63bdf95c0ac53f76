/*
 * Stores one coin-history record as seven strings in constructor order, from category at 0 to the
 * 1-based count at 6. getData reads them back by index.
 */
package com.bratalio.banzi.async;

public class coins_Item {

	public String[] str = new String[7];
	public coins_Item(String coins_category, String coins_theme, String coins_chapter, String coins_typed, String coins_coin, String coins_date, String coins_count){
		str[0] = coins_category;
		str[1] = coins_theme;
		str[2] = coins_chapter;
		str[3] = coins_typed;
		str[4] = coins_coin;
		str[5] = coins_date;
		str[6] = coins_count;
	}
	
	public String getData(int where){
		return str[where];
	}

}
