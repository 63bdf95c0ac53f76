/*
 * Holds bzid, dkey and dinfo in slots 0 to 2 for getData.
 */
package com.bratalio.banzi.async;

public class del_Item {

	public String[] str = new String[3];
	public del_Item(String bzid, String dkey, String dinfo){
		str[0] = bzid;
		str[1] = dkey;
		str[2] = dinfo;
	}

	public String getData(int where){
		return str[where];
	}

}
