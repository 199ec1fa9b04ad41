package net.evlaro.android.task;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import net.evlaro.android.service.SlickSyncService;

import org.json.JSONObject;

/**
 * A background job of SlickSyncService, started by a message (what = task type, arg1/arg2 = its
 * arguments). It reports to the message's replyTo: 753 started, 754 progress (arg2 = percent),
 * 755 done (arg2 = return code, data = returned values) or 756 failed (obj = error text); arg1 is
 * the task type. doInBackground returns null on success, else the error text.
 */
public abstract class SlickTask extends AsyncTask<Void, Integer, String> {
    private final SlickSyncService service;
    private final int type, arg1, arg2;
    private final Messenger replyTo;
    private int returnCode = 0;
    private final Bundle returnData = new Bundle();

    public SlickTask(SlickSyncService service, Message message) {
        this.service = service;
        this.type = message.what;
        this.arg1 = message.arg1;
        this.arg2 = message.arg2;
        this.replyTo = message.replyTo;
    }

    public int getType() {
        return type;
    }

    public int getArg1() {
        return arg1;
    }

    public int getArg2() {
        return arg2;
    }

    public Context getContext() {
        return service;
    }

    public ContentResolver getContentResolver() {
        return service.getContentResolver();
    }

    public void updateProgress(int percent) {
        publishProgress(percent);
    }

    protected void setReturnCode(int code) {
        returnCode = code;
    }

    protected void addReturnData(String key, String value) {
        returnData.putString(key, value);
    }

    /** 0 for a successful reply, else the error code (at least 1). */
    protected int getAPIStatus(JSONObject response) {
        if (response == null) return 1;
        String status = response.optString("status", "success");
        return "success".equalsIgnoreCase(status) ? 0 : Math.max(1, response.optInt("code", 1));
    }

    private void reply(Message message) {
        if (replyTo == null) return;
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            Log.e("SlickTask", "Reply to a gone client", e);
        }
    }

    @Override
    protected void onPreExecute() {
        reply(Message.obtain(null, 753, type, 0));
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reply(Message.obtain(null, 754, type, values[0]));
    }

    @Override
    protected void onPostExecute(String error) {
        if (error == null) {
            Message done = Message.obtain(null, 755, type, returnCode);
            done.setData(returnData);
            reply(done);
        } else {
            reply(Message.obtain(null, 756, type, 0, error));
        }
        service.taskFinished(this);
    }
}
