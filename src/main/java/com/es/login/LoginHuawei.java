/*
 * Keeps one shared login object: getInstance loads com.es.login.LoginHuaweiImpl by reflection and
 * uses it, and on any failure falls back to this base class, whose login does nothing.
 */
package com.es.login;

public class LoginHuawei {
    private static LoginHuawei instance;

    public LoginHuawei() {}

    public static LoginHuawei getInstance() {
        if (instance == null) {
            synchronized (LoginHuawei.class) {
                if (instance == null) {
                    try {
                        Class<?> aClass = Class.forName("com.es.login.LoginHuaweiImpl");
                        // The loaded class needs an accessible no-argument constructor and must
                        // extend this class; otherwise the exception leads to the fallback.
                        instance = (LoginHuawei) aClass.newInstance();
                    } catch (Exception ignored) {
                        instance = new LoginHuawei();
                    }
                }
            }
        }
        return instance;
    }

    public void login() { }

    public String getAppId() { return ""; }
}
