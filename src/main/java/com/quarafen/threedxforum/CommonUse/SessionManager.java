/*
 * Wraps one private SharedPreferences file, session, where the fetch service records its results
 * and STATUS for screens to read later; every getter falls back to an empty string or false for a
 * key never written.
 */
package com.quarafen.threedxforum.CommonUse;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored state: what the data fetch saved and the fetch's STATUS.
 */
public class SessionManager {

    private static final String PREF_NAME = "session";
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a read
     * right after a set sees the new value.
     */
    private void put(String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    public String getSTATUS() {
        return pref.getString("STATUS", "");
    }

    public void setSTATUS(String status) {
        put("STATUS", status);
    }

    public String getTYPE() {
        return pref.getString("TYPE", "");
    }

    public void setTYPE(String type) {
        put("TYPE", type);
    }

    public String getURLS() {
        return pref.getString("URLS", "");
    }

    public void setURLS(String urls) {
        put("URLS", urls);
    }

    public String getPATH() {
        return pref.getString("PATH", "");
    }

    public void setPATH(String path) {
        put("PATH", path);
    }

    public boolean getLoaded() {
        return pref.getBoolean("Loaded", false);
    }

    /**
     * Stored as a boolean, unlike the other keys, so it must be read with getBoolean.
     */
    public void setLoaded(boolean loaded) {
        pref.edit().putBoolean("Loaded", loaded).apply();
    }

    public String getPrevTime() {
        return pref.getString("PrevTime", "");
    }

    public void setPrevTime(String time) {
        put("PrevTime", time);
    }

    public void setLOGIN_AFTER_SPLASH(String value) {
        put("LOGIN_AFTER_SPLASH", value);
    }
}
