package com.quaderio.kicauan_pleci_gacor;

import android.os.AsyncTask;

/**
 * A background load for the track info dialog; the screens hold and cancel it.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
