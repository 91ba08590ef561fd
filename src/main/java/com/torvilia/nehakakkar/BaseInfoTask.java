package com.torvilia.nehakakkar;

import android.os.AsyncTask;

/**
 * A lookup of a track's details in the background; its result reaches the main thread unless the
 * task is cancelled first.
 */
public abstract class BaseInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
