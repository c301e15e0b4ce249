package com.solrivo;

import android.os.AsyncTask;

/**
 * A background load for the track-info dialog; screens keep the running one so that they can
 * cancel it.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
