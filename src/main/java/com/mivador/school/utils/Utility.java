package com.mivador.school.utils;

import android.content.Context;

public class Utility {

    /** The string saved under key, "" when none. */
    public static String getSharedPreferences(Context context, String key) {
        return context.getSharedPreferences("school", Context.MODE_PRIVATE).getString(key, "");
    }
}
