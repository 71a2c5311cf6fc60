package com.norbefen.djdangdut;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks (MetadataFetchTask, AssetInfoTask, StreamInfoTask): the handle a
 * screen keeps to cancel the fetch that runs. A cancelled task calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
