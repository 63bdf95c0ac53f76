/*
 * Reuses Buy_detail's request and parsing unchanged and only points url_string at the set purchase
 * address. Callers pass three arguments, so no code field is sent.
 */
package com.bratalio.banzi.async;

import android.content.Context;

/**
 * 세트 구매 비동기 통신
 * execute(email, dkey, theme) : Buy_detail 과 같은 응답(isok, msg, coin)
 */
public class Buy_Set_detail extends Buy_detail {

	public Buy_Set_detail(Context context) {
		super(context);
		url_string = "https://smart.banzi.example/banzi/xml/nbz/contents/buy_set.html";
	}
}
