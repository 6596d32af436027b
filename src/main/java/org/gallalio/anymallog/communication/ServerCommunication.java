/*
 * Declares the contract for talking to the species server. Requests go out as serialized strings
 * or Communication objects, and the reply is read back with getResponse. File uploads and
 * downloads have calls of their own. Progress, completion and parser listeners can be attached; a
 * parser listener receives configurations and species as they are parsed, as
 * BaseConfigurationDownloadListener does.
 */
package org.gallalio.anymallog.communication;

import de.soltevo.interfaces.CallbackListener;

import java.io.File;

import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.enums.CommunicationMessage;
import org.gallalio.anymallog.interfaces.CommunicationProgressListener;
import org.gallalio.anymallog.interfaces.OperationFinishedListener;

public interface ServerCommunication
{
	
	public void reset();
	
	public void cancel();
	
	public void addProgressListener(CommunicationProgressListener progressListener);
	
	public void removeProgressListener();
	
	public void removeAllListeners();
	
	public void addFinishedListener(OperationFinishedListener<CommunicationMessage> finishListener);
	
	public void addParserCallbackListener(CallbackListener<SpeciesConfiguration,SpeciesInformation> parserListener);
	
	public void removeParserCallbackListener(CallbackListener<SpeciesConfiguration,SpeciesInformation> parserListener);
	
	public void sendRequest(String content);
	
	public void sendRequest(Communication<?> communication);
	
	public void sendRequest(String content, int idSend, int idWait, int idReceive, int idParse);
	
	public void sendUploadContentRequest(
			File toUpload,
			String fileMetaInformation,
			Communication<?> additionalRequest);
	
	public void startSendAsynchronous();
	
	public boolean isAvailable();
	
	public Communication<?> getCommunicationRequest();
	
	/**
	 * OnlineSpeciesNameFilter reads this directly after sendRequest(String) and checks the content
	 * type before casting the content.
	 */
	public Communication<?> getResponse();
	
	public boolean sendDownloadOfflineContentRequest(
			String speciesUid,
			String language,
			File targetFile);
	
	public MultipartResponseContainer sendDownloadContentRequest(
			String fileMetaInformation,
			String destinationPath);
}
