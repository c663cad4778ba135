package com.Garvalix.CoranRadio;

import android.os.AsyncTask;

/**
 * What the screens hold of a running track-info task: they only cancel it (dialog cancelled,
 * screen destroyed). A cancelled task never calls its callback.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
