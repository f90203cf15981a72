package com.mivorio.dev804224.app927803;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. The input is params[0]; the work runs in the background and
 * its result (ShoutcastInfo, MP3Info, null or the failure) goes to the callback on the main
 * thread. A cancelled task calls back nothing.
 */
public abstract class MetadataTask extends AsyncTask<Object, Void, Object> {
    private final MetadataTaskCallback callback;

    protected MetadataTask(MetadataTaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the info for one input: a ShoutcastInfo, an MP3Info, or null when there is no tag.
     */
    abstract Object load(Object input) throws Exception;

    @Override
    protected Object doInBackground(Object... params) {
        try {
            return load(params[0]);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            callback.onError((Exception) result);
        } else if (result instanceof ShoutcastInfo) {
            callback.onTrackInfoLoaded((ShoutcastInfo) result, null);
        } else {
            callback.onTrackInfoLoaded(null, (MP3Info) result);
        }
    }
}
