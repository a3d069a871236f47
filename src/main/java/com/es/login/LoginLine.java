/*
 * Keeps one shared login object: getInstance loads com.es.login.LoginLineImpl by reflection and
 * uses it, and on any failure falls back to this base class, whose login does nothing.
 */
package com.es.login;

public class LoginLine {
    private static LoginLine instance;

    public LoginLine() {
    }

    public static LoginLine getInstance() {
        if (instance == null) {
            // The lock is LoginHuawei.class, so first creation here and in LoginHuawei run one at
            // a time on the same monitor.
            synchronized (LoginHuawei.class) {
                if (instance == null) {
                    try {
                        Class<?> aClass = Class.forName("com.es.login.LoginLineImpl");
                        instance = (LoginLine) aClass.newInstance();
                    } catch (Exception ignored) {
                        instance = new LoginLine();
                    }
                }
            }
        }
        return instance;
    }

    public void login() {
    }

    public String getAppId() {
        return "";
    }
}
