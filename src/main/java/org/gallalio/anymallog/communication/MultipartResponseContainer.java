/*
 * Holds the outcome of a content download: the status code, the text parts and the saved files.
 * The three values are set once in the constructor, have no setters, and the lists are returned
 * exactly as they were passed in.
 */
package org.gallalio.anymallog.communication;

import java.io.File;
import java.util.ArrayList;

import org.gallalio.anymallog.data.StatusCode;

public class MultipartResponseContainer
{

	private StatusCode statusCode = StatusCode.Error;
	private ArrayList<String> textResponses = null;
	private ArrayList<File> binaryResponses = null;

	public MultipartResponseContainer(StatusCode statusCode, ArrayList<String> textResponses, ArrayList<File> binaryResponses)
	{
		this.statusCode = statusCode;
		this.textResponses = textResponses;
		this.binaryResponses = binaryResponses;
	}

	public StatusCode getStatusCode()
	{
		return statusCode;
	}

	public ArrayList<String> getTextResponses()
	{
		return textResponses;
	}

	public ArrayList<File> getBinaryResponses()
	{
		return binaryResponses;
	}
}
