/*
 * Hands out an HttpCommunication only when the connectivity service reports that traffic is
 * allowed and available. Otherwise it logs why and returns null, so callers must check the result.
 */
package org.gallalio.anymallog.communication;

import de.soltevo.services.ConnectivityService;

import java.util.logging.Logger;

import org.gallalio.anymallog.config.AnymallogConfiguration;

public class ServerCommunicationFactory
{
	
	private static Logger logger = 
			Logger.getLogger(ServerCommunicationFactory.class.getName());
	
	public static ServerCommunication createServerCommunication(
			AnymallogConfiguration configuration, 
			ConnectivityService connectivityService)
	{
		ServerCommunication communication = null;
		// This overload accepts a null service, logs it as severe and returns null.
		if(connectivityService != null)
		{	
			if(connectivityService.isTrafficAllowedAndAvailable())
				communication = new HttpCommunication(configuration);
			else
				logger.
					warning("No traffic allowed, no communication handle returned.");
		}
		else
		{
			logger.severe("No connectivity service available.");
		}
		return communication;
	}
	
	public static ServerCommunication createServerCommunication(
			AnymallogConfiguration configuration, 
			ConnectivityService connectivityService,
			String tempFilePath,
			String picturePath)
	{
		ServerCommunication communication = null;
		
		// This overload calls the service without a null check, so a service must be passed.
		if(connectivityService.isTrafficAllowedAndAvailable())
			communication = new HttpCommunication(configuration, 
					tempFilePath, picturePath);
		else
			logger.
				warning("No traffic allowed, no communication handle returned.");
		
		return communication;
	}
}
