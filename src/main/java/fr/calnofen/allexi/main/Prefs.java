/*
 * Wraps the app's default SharedPreferences in typed getters and setters, one key per pair, each
 * read giving its own default when the key is absent. The login values (reqEmail, email, sso_type,
 * password, login, akosCbEnabled) are only read here. Location access, info message,
 * notifications, calendar and theme also have setters, each writing with apply().
 */
package fr.calnofen.allexi.main;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.welremex.tessa.demo.BuildConfig;

import fr.calnofen.allexi.utils.Variables;

/**
 * Accès typé aux SharedPreferences par défaut de l'application (voir `prefs`). Les getX/setX se
 * lisent aussi comme propriétés depuis Kotlin.
 */
public class Prefs {
    /**
     * Opened once in the constructor. Every accessor goes through it, so values written by other
     * code through the same default preferences are seen here too.
     */
    private final SharedPreferences mPreferences;

    public Prefs(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // E-mail de connexion déjà préfixé selon le type de SSO (BaseActivity.saveLoginEmail)
    public String getLoginReqEmail() {
        // Null when unset, whereas getLoginEmail and getLoginPwd fall back to an empty string.
        return mPreferences.getString("reqEmail", null);
    }

    public String getLoginEmail() {
        return mPreferences.getString("email", "");
    }

    // "0" e-mail, "1" Facebook, "2" autre SSO
    public String getSsoType() {
        return mPreferences.getString("sso_type", null);
    }

    public String getLoginPwd() {
        return mPreferences.getString("password", "");
    }

    public boolean getLoggedIn() {
        return mPreferences.getBoolean("login", false);
    }

    public boolean getAkosCbEnabled() {
        return mPreferences.getBoolean("akosCbEnabled", false);
    }

    public boolean getAccessLocation() {
        return mPreferences.getBoolean(Variables.ACCESS_LOCATION, false);
    }

    public void setAccessLocation(boolean accessLocation) {
        // apply() updates the in-memory values at once and writes to disk asynchronously, so a
        // getAccessLocation straight after already sees the new value.
        mPreferences.edit().putBoolean(Variables.ACCESS_LOCATION, accessLocation).apply();
    }

    public boolean getDisplayInfoMessage() {
        // Defaults to true, like getNotifications: both stay on until a setter stores false.
        return mPreferences.getBoolean(Variables.DISPLAY_INFO_MSG, true);
    }

    public void setDisplayInfoMessage(boolean displayInfoMessage) {
        mPreferences.edit().putBoolean(Variables.DISPLAY_INFO_MSG, displayInfoMessage).apply();
    }

    public boolean getNotifications() {
        return mPreferences.getBoolean(Variables.NOTIFICATIONS_ENABLED, true);
    }

    public void setNotifications(boolean notifications) {
        mPreferences.edit().putBoolean(Variables.NOTIFICATIONS_ENABLED, notifications).apply();
    }

    // 1 publication dans l'agenda, 0 refusée, -1 pas encore demandée
    public int getCalendar() {
        return mPreferences.getInt(Variables.CALENDAR, -1);
    }

    public void setCalendar(int calendar) {
        mPreferences.edit().putInt(Variables.CALENDAR, calendar).apply();
    }

    // Mode nuit (AppCompatDelegate.MODE_NIGHT_*)
    public int getTheme() {
        // With no stored value, the build's DEFAULT_THEME is returned, so the default can differ
        // between builds.
        return mPreferences.getInt(Variables.THEME, BuildConfig.DEFAULT_THEME);
    }

    public void setTheme(int theme) {
        mPreferences.edit().putInt(Variables.THEME, theme).apply();
    }
}
