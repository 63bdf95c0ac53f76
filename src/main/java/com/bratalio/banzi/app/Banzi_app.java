/*
 * Holds app-wide state: three mode constants, static event and version values, and three six-slot
 * string tables for coins, bonus coins and prices. The tables are filled from slash-separated
 * strings and read back by index.
 */
package com.bratalio.banzi.app;

import android.app.Activity;
import android.app.Application;

public class Banzi_app extends Application{

	//반지 어플리케이션 정보
	public final int BANZI_FIRST = 0;
	public final int BANZI_LOGIN = 1;
	public final int BANZI_GUEST_LOGIN = 2;
	public Activity activity;
	public static int BANZI_EVENT_RE = 0;
	public static Boolean BANZI_EVENT_COMICBOOK_1ND = false;
	public static Boolean BANZI_EVENT_COMICBOOK_2ND = false;

	public static int BANZI_APP_VERSION = 0;
	public static String BANZI_EVENT = "";
	
	public String[] coin = new String[6];
	public String[] bonuscoin = new String[6];
	public String[] pay = new String[6];

	public Banzi_app(){
	}

	/**
	 * Splits on "/" and copies the parts in order. For example, "100/300" sets coin[0] and coin[1]
	 * and leaves slots 2 to 5 as they were. More than six parts throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setCoin(String changecoin){
		String[] split = changecoin.split("/");
		for(int i = 0; i< split.length; i++){
			coin[i] = split[i];
		}
	}
	public void setBonusCoin(String changecoin){
		String[] split = changecoin.split("/");
		for(int i = 0; i< split.length; i++){
			bonuscoin[i] = split[i];
		}
	}
	
	public void setPay(String changepay){
		String[] split = changepay.split("/");
		for(int i = 0; i< split.length; i++){
			pay[i] = split[i];
		}
	}
	public String getCoin(int num){
		return coin[num];
	}
	public String getBonusCoin(int num){
		return bonuscoin[num];
	}
	public String getPay(int num){
		return pay[num];
	}
}
