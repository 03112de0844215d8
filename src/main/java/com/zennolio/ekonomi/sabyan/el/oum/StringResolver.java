package com.zennolio.ekonomi.sabyan.el.oum;

import android.content.Context;

/**
 * Names the source of the audio in the texts the screens build, such as "Listening to ...".
 */
public class StringResolver {

    /**
     * The string resource id of the source's name: the app's name.
     */
    public static int getSourceId(Context context) {
        return R.string.app_name;
    }

    public static String getSourceName(Context context, int sourceId) {
        return context.getString(sourceId);
    }
}
