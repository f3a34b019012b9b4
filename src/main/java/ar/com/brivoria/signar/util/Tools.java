/*
 * Static helpers for the activity: checking and requesting the two storage permissions, tinting
 * the status bar, filling a template's ${key} placeholders from link data, and reading back the
 * template kept in the default SharedPreferences under "template".
 */
package ar.com.brivoria.signar.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ar.com.brivoria.signar.activities.FirmaActivity;
import ar.com.brivoria.signar.models.Template;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Map;

public class Tools {

    /**
     * Passed with the request, so the permission result comes back under this code.
     */
    private static final int REQUEST_CODE_STORAGE = 100;

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean checkPermission(Activity activity, Context context) {
        // Returns false at the first permission that is not granted, so true means both are
        // granted.
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermission(Activity activity, Context context) {
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, REQUEST_CODE_STORAGE);
    }

    public static void setSystemBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        // The window must draw the system bar backgrounds for the status bar colour to take
        // effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorRes, activity.getTheme()));
    }

    /**
     * The template's JSON text with each ${key} replaced by the link data's value of that key.
     * Gson reads every number as a Double: whole numbers are written without ".0".
     */
    public static String getStringTemplateWithValues(JsonElement template, Map linkData) {
        String json = template.toString();
        for (Object key : linkData.keySet()) {
            Object value = linkData.get(key);
            // For example, 22541.0 equals its rint, so it becomes the long 22541 and
            // "${numeroTramite}" turns into "22541". A value of 2.5 stays a Double and is written
            // as "2.5".
            if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
                value = ((Double) value).longValue();
            }
            // Keys are applied in the map's iteration order, and placeholders with no matching key
            // are left as they are. A null value is written as the text "null".
            json = json.replace("${" + key + "}", String.valueOf(value));
        }
        return json;
    }

    public static Template getTemplate() {
        // Requires FirmaActivity's static application context to be set.
        String json = PreferenceManager.getDefaultSharedPreferences(FirmaActivity.getAppContext()).getString("template", null);
        // Returns null when no template has been stored yet; otherwise it parses the stored JSON
        // into a Template.
        return json == null ? null : new Gson().fromJson(json, Template.class);
    }
}
