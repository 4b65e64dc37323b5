/*
 * Stand-in for the login SDK's login record: the open id of the logged-in user, "" when nobody is.
 */
package com.tencent.msdk.api;

public final class LoginRet {

	public String open_id = "";
}
