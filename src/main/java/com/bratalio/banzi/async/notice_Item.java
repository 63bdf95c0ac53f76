/*
 * Stores one notice in five slots in constructor order, with idx at 0 and the list position text
 * at 4, read by getData.
 */
package com.bratalio.banzi.async;

public class notice_Item {

	public String[] str = new String[5];
	public notice_Item(String notice_idx, String notice_subject, String notice_new, String notice_date, String notice_count){
		str[0] = notice_idx;
		str[1] = notice_subject;
		str[2] = notice_new;
		str[3] = notice_date;
		str[4] = notice_count;
	}

	public String getData(int where){
		return str[where];
	}

}
