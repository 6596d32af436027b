/*
 * Shows a horizontal, non-cancelable progress bar and message while a communication task runs, and
 * receives that task's updates as a CommunicationProgressListener. Each post method queues a
 * Runnable on a Handler created in the constructor, so UI changes run on the thread that built the
 * dialog, which must therefore have a Looper. Progress over several steps adds finishedCount,
 * raised by increaseFinishedCount, to the current step's percentage. The finished and failed
 * callbacks fill the bar, optionally show a toast, and dismiss the dialog.
 */
package org.gallalio.anymallog.gui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import org.gallalio.anymallog.enums.CommunicationMessage;
import org.gallalio.anymallog.gui.SelectionResolver;
import org.gallalio.anymallog.interfaces.CommunicationProgressListener;

public class CustomProgressDialog extends ProgressDialog implements CommunicationProgressListener {
	
	/**
	 * Bundle key under which the message resource id is saved so the message can be restored.
	 */
	private static final String KEY_MESSAGE_ID = "KEY_MESSAGE_ID";
	
	private boolean showCompletedToasts = false;
	private int finishedCount = 0;
	/**
	 * 0 means no message; both onRestoreInstanceState and postMessage skip it.
	 */
	private int messageResourceId = 0;
	
	private volatile Handler defaultHandler;
	
	public CustomProgressDialog(Context context, boolean showCompletedToasts, int messageResourceId) {
		super(context);
		
		this.showCompletedToasts = showCompletedToasts;
		this.messageResourceId = messageResourceId;
		
		//assign handler to current thread
		this.defaultHandler = new Handler();
		
		//by default not cancelable
		this.setCancelable(false);
		this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.setMessage(context.getText(messageResourceId));
		this.setMax(100);
	}
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		if(state == null) {
			state = new Bundle();
		}
		
		state.putInt(KEY_MESSAGE_ID, this.messageResourceId);
		return state;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		if(state != null) {
			// A missing key reads as 0, and the check below then skips setting a message.
			this.messageResourceId = state.getInt(KEY_MESSAGE_ID);
			
			if(this.messageResourceId != 0) {
				this.setMessage(this.getContext().getText(this.messageResourceId));
			}
		}
	}
	
	public void increaseFinishedCount() {
		this.finishedCount++;
	}
	
	/**
	 * Clears the count of finished steps and the progress, and puts max back to 100.
	 */
	public void reset() {
		this.finishedCount = 0;
		this.setMax(100);
		this.setProgress(0);
	}
	
	public void reset(int messageResourceId) {
		this.reset();
		
		this.messageResourceId = messageResourceId;
		this.setMessage(this.getContext().getText(messageResourceId));
	}
	
	@Override
	public void postProgress(final int progressValuePercentage) {
		this.defaultHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Each finished step counts as 100, and the total is clamped to max. With max 300,
				// finishedCount 1 and 40 percent give 140. With max 100, the same input is clamped
				// to 100.
				int totalProgress = (finishedCount*100) + progressValuePercentage;
				if(totalProgress <= getMax())
					setProgress(totalProgress);
				else
					setProgress(getMax());
			}
		});
		
	}
	
	@Override
	public void postProgress(final int progressValuePercentage, final int messageResourceId) {
		this.defaultHandler.post(new Runnable() {
			
			@Override
			public void run() {
				CustomProgressDialog.this.messageResourceId = messageResourceId;
				// Unlike the one-argument form, this sets the raw percentage without adding
				// finishedCount.
				setProgress(progressValuePercentage);
				setMessage(getContext().getText(messageResourceId));
			}
		});
		
	}
	
	@Override
	public void postMessage(final int messageResourceId) {
		if(messageResourceId != 0) {
			this.defaultHandler.post(new Runnable() {
				
				@Override
				public void run() {
					CustomProgressDialog.this.messageResourceId = messageResourceId;
					setMessage(getContext().getText(messageResourceId));
				}
			});
		}
	}

	@Override
	public void postOperationFinished(final CommunicationMessage message) {
		this.defaultHandler.post(new Runnable() {
			
			@Override
			public void run() {
				String toastText = null;
				
				setProgress(getMax());
				
				if(showCompletedToasts) {
					toastText = SelectionResolver.resolveCommunicationMessage(getContext(), message);
					Toast toast = Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT);
					toast.show();
				}
				
				dismiss();
			}
		});
	}
	
	public void postOperationFailed(final CommunicationMessage message) {
		this.defaultHandler.post(new Runnable() {
			
			@Override
			public void run() {
				setProgress(getMax());

				// Unlike postOperationFinished, this resolves the failure text even when no toast
				// will be shown.
				String toastText = SelectionResolver.resolveCommunicationMessage(getContext(), message);
				
				if(showCompletedToasts) {
					Toast toast =  Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT);
					toast.show();
				}
				
				dismiss();
			}
		});
	}
}
