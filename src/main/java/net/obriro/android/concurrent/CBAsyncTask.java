package net.obriro.android.concurrent;

import android.os.AsyncTask;

/**
 * Wrapper for {@link AsyncTask} class
 */
public abstract class CBAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

}
