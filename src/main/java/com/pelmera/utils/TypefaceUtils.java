package com.pelmera.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

/**
 * Makes a font asset stand in for one of the system families, so views that ask for that family
 * (android:typeface="serif", Typeface.SERIF, Typeface.create("serif", ...)) get the asset font.
 */
public class TypefaceUtils {

    private static final String TAG = "TypefaceUtils";

    /**
     * family is the name of a static Typeface field, e.g. "SERIF" or "SANS_SERIF". The field is
     * replaced, and the font is also put in the system font map under the family's lower-case
     * name ("serif", "sans-serif"). Each step that the platform refuses is logged and skipped;
     * this never throws.
     */
    public static void overrideTypeface(Context context, String family, String asset) {
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), asset);
        } catch (Exception e) {
            Log.w(TAG, "could not load font " + asset, e);
            return;
        }
        try {
            Field field = Typeface.class.getDeclaredField(family);
            if (!setStaticField(field, typeface)) {
                Log.w(TAG, "could not replace Typeface." + family);
            }
        } catch (Exception e) {
            Log.w(TAG, "no Typeface." + family, e);
        }
        try {
            Field mapField = Typeface.class.getDeclaredField("sSystemFontMap");
            mapField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Typeface> fontMap = (Map<String, Typeface>) mapField.get(null);
            fontMap.put(family.toLowerCase(Locale.US).replace('_', '-'), typeface);
        } catch (Throwable e) {
            Log.w(TAG, "could not put " + family + " in the system font map", e);
        }
    }

    /**
     * ART and Robolectric both let an accessible static final field be set through reflection.
     */
    private static boolean setStaticField(Field field, Object value) {
        try {
            field.setAccessible(true);
            field.set(null, value);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "could not set " + field.getName(), e);
            return false;
        }
    }
}
