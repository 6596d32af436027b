/*
 * Runs handler messages on behalf of the app, keyed by the what codes defined here. Only the toast
 * code is acted on: arg1 holds a string resource id, and obj, when present, is formatted into that
 * string before a long toast shows it. Any other code goes to Handler.handleMessage, so senders
 * using the other constants need a subclass that handles them.
 */
package org.gallalio.anymallog.gui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class AnymalLogMessageHandler extends Handler {
    protected Context context = null;

    /**
     * Each what code has its own value, so a message matches at most one case; a new code must not
     * reuse one already taken.
     */
    public static final int AdapterResettedMessage = 2;
    public static final int GPSFixReceivedMessage = 3;
    public static final int ShowCustomizeActivityMessage = 4;
    public static final int UpdateContentMessage = 5;
    public static final int ConfigurationLoadedMessage = 6;
    public static final int NewSpeciesConfigurationMessage = 7;
    public static final int NewSpeciesInformationLoadedMessage = 8;
    public static final int NewSpeciesItemMessage = 9;
	public static final int StatusUpdateMessage = 10;
	public static final int LoadUrlMessage = 11;
	public static final int DeleteEntryMessage = 13;
	public static final int AdapterUpdatedMessage = 14;
	public static final int ZoomOnStartMessage = 15;
	public static final int InvalidateRequestedMessage = 16;
	public static final int DownloadSpeciesForSightingMessage = 17;
	// TODO: C: Add QuickLog message here
	public static final int NameFilterChangedMessage = 19;
	public static final int TaxonFilterChangedMessage = 20;
	public static final int ShowDialogMessage = 21;
	public static final int LocationSelectedMessage = 22;
	public static final int ResetTaxonFilterMessage = 23;
	public static final int StartSelectLocationMessage = 24;
	public static final int NewSpeciesInformationAddedMessage = 25;
	public static final int SightingWithPictureMessage = 26;
	public static final int RemoveDialogMessage = 27;
	public static final int QuickLogSightingMessage = 28;
	public static final int DisplaySelectStandardOrExpertModeMessage = 29;
	public static final int SightingTransmittedMessage = 30;
	public static final int ServicesLoadedMessage = 31;
	public static final int LicenceAcceptedMessage = 32;
	public static final int DownloadOrStartIdentificationKeyMessage = 33;
	public static final int DownloadFinishedMessage = 34;
	public static final int ProgressUpdateMessage = 35;
    public static final int ShowToastMessage = 1;

    public AnymalLogMessageHandler(final Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(final Message message) {
        switch (message.what) {
        case ShowToastMessage:
            // arg1 must be a valid string resource id, or getString throws.
            String displayInfo = this.context.getString(message.arg1);
            if (message.obj != null) {
            	// obj fills the format placeholders of the resource string; without obj the string
            	// is shown unformatted.
            	displayInfo = String.format(displayInfo, message.obj);
            }
            Toast toast = Toast.makeText(this.context, displayInfo, Toast.LENGTH_LONG);
            toast.show();
            break;


        default:
            super.handleMessage(message);
        }
    }
}
