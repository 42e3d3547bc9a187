/*
 * Lists the outcomes a login attempt can report.
 */
package cn.com.quararix.core;

public enum LoginResult {
	SUCCEED, FAIL, FAIL_USER_PASSWORD_ERROR, ALREADY, OFFLINE,NEEDLOGINWINDOW
}
