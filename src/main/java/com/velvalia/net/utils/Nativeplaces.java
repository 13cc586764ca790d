/*
 * getArea ignores its argument and returns null for every input.
 */
package com.velvalia.net.utils;

public class Nativeplaces {

	public String getArea(String getstring) {
		return null;
	}

}
