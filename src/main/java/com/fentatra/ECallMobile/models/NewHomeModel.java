/*
 * Holds session-related values as text, plus one boolean login flag, each with a plain getter and
 * setter and no checks.
 */
package com.fentatra.ECallMobile.models;

public class NewHomeModel {

    String APIVersion;
    /**
     * Primitive boolean, so it reads false until set, while every String field reads null.
     */
    boolean DisableUserLogin;
    String LanguageID;
    String LoginMethod;
    String ObjectID;
    String Result;
    String SessionID;

    public String getAPIVersion() {
        return APIVersion;
    }

    public boolean getDisableUserLogin() {
        return DisableUserLogin;
    }

    public String getLanguageID() {
        return LanguageID;
    }

    public String getLoginMethod() {
        return LoginMethod;
    }

    public String getObjectID() {
        return ObjectID;
    }

    public String getResult() {
        return Result;
    }

    public String getSessionID() {
        return SessionID;
    }

    public void setAPIVersion(String APIVersion) {
        this.APIVersion = APIVersion;
    }

    public void setDisableUserLogin(boolean disableUserLogin) {
        DisableUserLogin = disableUserLogin;
    }

    public void setLanguageID(String languageID) {
        LanguageID = languageID;
    }

    public void setLoginMethod(String loginMethod) {
        LoginMethod = loginMethod;
    }

    public void setObjectID(String objectID) {
        ObjectID = objectID;
    }

    public void setResult(String result) {
        Result = result;
    }

    /**
     * Stores whatever is passed, null included; nothing here checks the session ID.
     */
    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }
}
