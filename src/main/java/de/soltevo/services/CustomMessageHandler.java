package de.soltevo.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * @description Handler for all custom messages used by the service.
 */
public class CustomMessageHandler extends Handler {
	/**
	 * What-Value for messages to show as toast
	 */
	public final static int ShowToastMessage = 1;
	public final static int GPSFixReceivedMessage = 2;
	public final static int InvalidateRequestedMessage = 3;

	/**
	 * The context reference.
	 */
	protected Context context = null;

	public CustomMessageHandler(Context iContext) {
		context = iContext;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(Message msg) {
		// Only ShowToastMessage is handled; every other what value, including 2 and 3, goes to the
		// base handler.
		switch (msg.what) {
		case ShowToastMessage:
			// arg1 must be a string resource id. Without obj the string is shown unformatted, so
			// format placeholders appear literally.
			String text = context.getString(msg.arg1);
			if (msg.obj != null) {
				text = String.format(text, msg.obj);
			}
			Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
			toast.show();
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
