/*
 * Four fields with getters only; nothing in this class sets them, so they stay false or null
 * unless filled from outside.
 */
package com.example.utils;

/**
 * 注册和登录的应答
 **/
public class UserBean {
	private boolean success;
	private String tips;
	private String userid;
	private String token;

	public boolean getSuccess() {
		return success;
	}

	public String getTips() {
		return tips;
	}

	public String getUserid() {
		return userid;
	}

	public String getToken() {
		return token;
	}
}
