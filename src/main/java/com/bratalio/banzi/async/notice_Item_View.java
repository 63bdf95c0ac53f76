/*
 * Holds a notice's subject, memo and date in slots 0 to 2, read back by getData.
 */
package com.bratalio.banzi.async;

public class notice_Item_View {

	public String[] str = new String[3];
	public notice_Item_View(String notice_subject, String notice_memo, String notice_date){
		str[0] = notice_subject;
		str[1] = notice_memo;
		str[2] = notice_date;
	}

	public String getData(int where){
		return str[where];
	}

}
