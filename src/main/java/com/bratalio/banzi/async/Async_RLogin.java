/*
 * Base class for re-login tasks after a device is removed; subclasses supply doInBackground. On
 * NO_ERROR only, onPostExecute dismisses the Member_Del_Dialog passed in and then calls its
 * set_Login.
 */
package com.bratalio.banzi.async;

import android.content.Context;

import com.bratalio.banzi.member.Member_Del_Dialog;

/**
 * 기기 삭제 후 재로그인 비동기 통신 (doInBackground 는 상속한 클래스에서 작성)
 * 성공하면 삭제 팝업을 닫고 로그인 정보를 저장한다
 */
public abstract class Async_RLogin extends Async_Join {

	private Member_Del_Dialog del_dialog;

	public Async_RLogin(Member_Del_Dialog del_dialog, Context context) {
		super(context);
		this.del_dialog = del_dialog;
	}

	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (result == NO_ERROR) {
			del_dialog.dismiss();
			del_dialog.set_Login();
		}
	}
}
