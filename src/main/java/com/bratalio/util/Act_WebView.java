/*
 * Shows the "url" extra of the starting intent in a WebView. Setting a plain WebViewClient keeps
 * tapped links inside this view. The intent must carry extras with a "url" entry, otherwise
 * onCreate fails when it reads it.
 */
package com.bratalio.util;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.fennenia.banzicomicbook.R;

/**
 * 인텐트의 url 을 웹뷰로 보여준다 (링크도 웹뷰 안에서 연다)
 */
public class Act_WebView extends Activity {

	WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_webview);
		webview = (WebView) findViewById(R.id.webview);
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getExtras().get("url").toString());
	}
}
