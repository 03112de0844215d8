package com.zennolio.ekonomi.sabyan.el.oum;

import android.os.AsyncTask;

/**
 * The AsyncTask base of the track-info loads (ProcessMetadataTask, HtmlFetchTask, AssetInfoTask).
 * A screen keeps the running load under this type and cancels it when the user cancels the
 * progress dialog.
 */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
