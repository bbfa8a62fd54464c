/*
 * Keeps the user's session in one private SharedPreferences file: login token, user id, language,
 * notification settings and token, coordinates and a last-connection timestamp. Each setter writes
 * one key through a single editor made in the constructor and persists it at once. Getters read
 * the same keys with empty-string, false or zero defaults, and logoutUser wipes the file.
 */
package link.bfast.openyourdive.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class SessionManager {

    private static final String LAT_KEY = "lat";
    private static final String LON_KEY = "lon";

    // Shared Preferences reference
    private SharedPreferences pref;
    // Editor reference for Shared preferences
    private SharedPreferences.Editor editor;

    /**
     * Every key below lives in this one file, so clearing it removes them all together.
     */
    private static final String PREF_NAME = "user_pref";

    private static final String TOKEN_KEY = "token";
    private static final String SAVED_LAT = "saved_lat";
    private static final String SAVED_LON = "saved_lon";
    private static final String SHOW_PHONE = "show_phone";
    private static final String OK_NOTIF = "ok_notif";
    private static final String NOTIF_TOKEN = "notif_token";
    private static final String NOTIF_HM = "notif_hm";
    private static final String LANG = "lang";
    private static final String NB_NOTIF = "nb_notif";
    private static final String USERID = "user_id";
    private static final String LAST_CONNECTION = "last_connection";
    private static final String LAUNCHONMESSENGER = "launchonmessenger";

    public SessionManager(Context context) {
        this.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The same editor serves every setter, and each commit or apply persists its pending
        // changes.
        this.editor = pref.edit();
    }

    /**
     * The Boolean is unboxed for putBoolean, so null throws NullPointerException.
     */
    public void setLaunchonmessenger(Boolean launchonmessenger) {
        this.editor.putBoolean(LAUNCHONMESSENGER, launchonmessenger);
        this.editor.commit();
    }

    public Boolean getLaunchonmessenger() {
        return this.pref.getBoolean(LAUNCHONMESSENGER, false);

    }

    /**
     * Any object is serialized with Gson, but getNotifHashMap reads it back only as a
     * String-to-Integer map. apply writes in the background, unlike the commit used by the other
     * setters.
     */
    public void setNotifHashMap(Object object) {
        Gson gson = new Gson();
        String json = gson.toJson(object);
        editor.putString(NOTIF_HM, json);
        editor.apply();

    }

    public HashMap<String, Integer> getNotifHashMap() {
        Gson gson = new Gson();
        // When nothing is stored, Gson returns null for the empty string, so callers get null
        // rather than an empty map.
        String json = pref.getString(NOTIF_HM, "");
        // The anonymous TypeToken subclass keeps the generic type at runtime so Gson builds a
        // HashMap<String, Integer>.
        Type type = new TypeToken<HashMap<String, Integer>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    public void setLang(String lang) {
        editor.putString(LANG, lang);
        editor.commit();
    }

    public void setLastConnection() {
        SimpleDateFormat dateTemplateSlush;
        // "fr" gives dd/MM/yyyy HH:mm, and any other or unset language gives MM/dd/yyyy HH:mm. Day
        // 3 of month 4 is therefore written 03/04 in French and 04/03 otherwise.
        if (this.pref.getString(LANG, "").equals("fr"))
            dateTemplateSlush = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        else
            dateTemplateSlush = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
        dateTemplateSlush.setLenient(false);
        // It is stored as text, so getLastConnection returns the order chosen at write time.
        editor.putString(LAST_CONNECTION, dateTemplateSlush.format(new Date()));
        editor.commit();
    }

    public String getLastConnection() {
        return this.pref.getString(LAST_CONNECTION, "");
    }

    /**
     * The residency coordinates use the lat and lon keys, apart from the saved_lat and saved_lon
     * pair.
     */
    public void setUserResidencyLAT(String lat) {
        this.editor.putString(LAT_KEY, lat);
        this.editor.commit();
    }

    public void setUserResidencyLON(String lon) {
        this.editor.putString(LON_KEY, lon);
        this.editor.commit();
    }

    public String getUserResidencyLAT() {
        return this.pref.getString(LAT_KEY, "");

    }

    public String getUserResidencyLON() {
        return this.pref.getString(LON_KEY, "");

    }

    public void setShowPhone(Boolean phone) {
        this.editor.putBoolean(SHOW_PHONE, phone);
        this.editor.commit();
    }

    public Boolean getShowPhone() {
        return this.pref.getBoolean(SHOW_PHONE, false);

    }

    public void setOkNotif(Boolean ok) {
        this.editor.putBoolean(OK_NOTIF, ok);
        this.editor.commit();
    }

    public Boolean getOkNotif() {
        return this.pref.getBoolean(OK_NOTIF, false);

    }

    public void setUserid(String uid) {
        this.editor.putString(USERID, uid);
        this.editor.commit();
    }

    public String getUserid() {
        return this.pref.getString(USERID, "");

    }

    public void setNotifToken(String token) {
        this.editor.putString(NOTIF_TOKEN, token);
        this.editor.commit();
    }

    public String getNotifToken() {
        return this.pref.getString(NOTIF_TOKEN, "");

    }

    public void setNbNotif(int nb) {
        this.editor.putInt(NB_NOTIF, nb);
        this.editor.commit();
    }

    public int getNbNotif() {
        return this.pref.getInt(NB_NOTIF, 0);

    }

    public void setSavedLat(String lat) {
        this.editor.putString(SAVED_LAT, lat);
        this.editor.commit();
    }

    public String getSavedLat() {
        return this.pref.getString(SAVED_LAT, "");
    }

    public void setSavedLon(String lon) {
        this.editor.putString(SAVED_LON, lon);
        this.editor.commit();
    }

    public String getSavedLon() {
        return this.pref.getString(SAVED_LON, "");
    }

    /**
     * Only this token marks a session, and getToken returns an empty string when none is stored.
     */
    public void createLoginSession(String token) {
        this.editor.putString(TOKEN_KEY, token);
        this.editor.commit();
    }

    public String getToken() {
        return this.pref.getString(TOKEN_KEY, "");
    }

    /**
     * clear drops every key, so language, notification and location values are reset along with
     * the token.
     */
    public void logoutUser() {
        this.editor.clear();
        this.editor.commit();
    }
}
