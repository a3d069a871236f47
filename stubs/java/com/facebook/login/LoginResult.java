/* Stand-in for the Facebook SDK's LoginResult; its token is the current AccessToken by then. */
package com.facebook.login;

public class LoginResult {
}
