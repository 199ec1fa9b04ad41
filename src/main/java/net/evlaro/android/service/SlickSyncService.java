/*
 * Runs background SlickTasks one at a time for bound clients. Messages sent through the Messenger
 * reach MessageHandler, which maps each what code to a task and places it on threadStack.
 * queueThread pushes a task on top so it runs next, and backQueueThread inserts it at the bottom
 * so it runs last. startNextThread pops and starts a task only when currentTask is empty, and each
 * task must call taskFinished before the next one can start.
 */
package net.evlaro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Iterator;
import java.util.Stack;

import net.evlaro.android.task.APIKeyTask;
import net.evlaro.android.task.LogoutTask;
import net.evlaro.android.task.NewPostTask;
import net.evlaro.android.task.NewThreadTask;
import net.evlaro.android.task.PushRegisterTask;
import net.evlaro.android.task.SlickTask;
import net.evlaro.android.task.UpdateCheckTask;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

public class SlickSyncService extends Service {

	
	private static final String TAG = "SlickSyncService";
	
	private MessageHandler mHandler = new MessageHandler();
	private Messenger mMessenger = new Messenger(mHandler);

    private Stack<SlickTask> threadStack = new Stack<SlickTask>();
	private SlickTask currentTask;
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	public void queueApiRefresh(){
		// Calls handleMessage directly on the caller's thread rather than going through the
		// handler's message queue.
		mHandler.handleMessage(Message.obtain(null, 807, 0, 0));
	}
	
	public void queueTask(Message msg) {
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes only waiting tasks of the given type; a running currentTask is left alone.
	 */
	private void queueClearType(int type){
        Iterator<SlickTask> it = threadStack.iterator();
        while(it.hasNext()){
            SlickTask task = it.next();
            if(task.getType() == type){
                it.remove();
            }
        }
	}
	
	public class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message aMsg) {
			
			debugLogReceivedMessage(TAG, aMsg);
			
			// retry API key registration at most every 5 minutes
			if (!SlickPreferences.api_registered && SlickPreferences.last_registration_attempt < System.currentTimeMillis() - 300000L) {
				queueUniqueThread(new APIKeyTask(SlickSyncService.this, Message.obtain(null, 807)));
			}
			switch (aMsg.what) {
			case 807:
				// The unique check skips this task when one with the same type and arg1, and a
				// matching arg2 unless arg2 is 0, is already waiting or running, so the key task
				// queued just above is not doubled when its arguments match.
				queueUniqueThread(new APIKeyTask(SlickSyncService.this, aMsg));
				break;
			case 808:
				if (SlickPreferences.push_server_registered) {
					// Unregistering goes on top so it runs before the logout, which goes to the
					// bottom and runs after every task already waiting.
					queueUniqueThread(new PushRegisterTask(SlickSyncService.this, Message.obtain(null, 822, PushRegisterTask.PUSH_UNREGISTER, 0)));
					backQueueUniqueThread(new LogoutTask(SlickSyncService.this, aMsg));
				} else {
					queueUniqueThread(new LogoutTask(SlickSyncService.this, aMsg));
				}
				break;
            case 813:
                queueUniqueThread(new NewThreadTask(SlickSyncService.this, aMsg));
                break;
            case 815:
                queueUniqueThread(new NewPostTask(SlickSyncService.this, aMsg));
                break;
			case 822:
				queueUniqueThread(new PushRegisterTask(SlickSyncService.this, aMsg));
				break;
			case 823:
				// Codes 823 and 826 skip the uniqueness check, so repeated messages queue repeated
				// tasks.
				backQueueThread(new PushRegisterTask(SlickSyncService.this, aMsg));
				break;
			case 826:
				backQueueThread(new UpdateCheckTask(SlickSyncService.this, aMsg));
				break;
			}
		}

	}

	public static void debugLogReceivedMessage(String tag, Message aMsg) {
		String msg = aMsg.what + " - " + SlickUtils.getMessageTypeFromId(aMsg.what);
		Log.i(tag, tag + " Received: " + msg + " arg1: " + aMsg.arg1 + " arg2: " + aMsg.arg2);
	}
	
	private void queueThread(SlickTask thread){
		threadStack.push(thread);
		startNextThread();
	}
	
	private void backQueueThread(SlickTask thread){
		// Index 0 is the bottom of the stack, so the task runs after every task already waiting.
		threadStack.add(0, thread);
		startNextThread();
	}
	
	private void queueUniqueThread(SlickTask thread){
		if(!isTaskQueued(thread.getType(), thread.getArg1(), thread.getArg2())){
			queueThread(thread);
		}
	}
	
	private void backQueueUniqueThread(SlickTask thread){
		if(!isTaskQueued(thread.getType(), thread.getArg1(), thread.getArg2())){
			backQueueThread(thread);
		}
	}
	
	private void startNextThread(){
		if(currentTask == null && !threadStack.isEmpty()){
			currentTask = threadStack.pop();
			// AsyncTask instances are started through AsyncTaskInstrumentation with an empty
			// parameter array.
			if(!AsyncTask.class.isInstance(currentTask)){
				currentTask.execute();
			}else{
				AsyncTaskInstrumentation.execute((AsyncTask)currentTask, (Object[]) new Void[]{});
			}

		}
	}

	public void taskFinished(SlickTask task){
		// The identity check ignores finishing calls from tasks that are not current, so only the
		// running task can free the runner.
		if(currentTask == task){
			currentTask = null;
			startNextThread();
		}
	}
	
	private boolean isTaskQueued(int type, int arg1, int arg2){
        for(SlickTask task : threadStack){
            // An arg2 of 0 acts as a wildcard: type 822, arg1 1, arg2 0 matches any queued 822
            // task with arg1 1, whatever its arg2.
            if(task.getType() == type && task.getArg1() == arg1 && (arg2 == 0 || task.getArg2() == arg2)){
                return true;
            }
        }
        if(currentTask == null){
        	return false;
        }
        return currentTask.getType() == type && currentTask.getArg1() == arg1 && (arg2 == 0 || currentTask.getArg2() == arg2);
	}
}
