package com.bratalio.banzi.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.bratalio.banzi.member.Member_Del_Dialog;

/**
 * 기기 삭제 후 재로그인 비동기 통신 (doInBackground 는 상속한 클래스에서 작성)
 * 성공하면 삭제 팝업을 닫고 로그인 정보를 저장한다
 */
public abstract class Async_RLogin extends AsyncTask<String, Integer, Integer> {

	private Member_Del_Dialog del_dialog;
	private Context mContext;
	private ProgressDialog dialog = null;

	public Async_RLogin(Member_Del_Dialog del_dialog, Context context) {
		this.del_dialog = del_dialog;
		this.mContext = context;
	}

	@Override
	protected void onPreExecute() {
		if (dialog == null) {
			dialog = new ProgressDialog(mContext);
		}
		dialog.setMessage("Loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		super.onPreExecute();
	}

	protected void onPostExecute(Integer result) {
		try {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {

		}
		super.onPostExecute(result);
		if (result == 1) {
			del_dialog.dismiss();
			del_dialog.set_Login();
		}
	}
}
