package de.soltevo.services;

import java.util.HashMap;

/**
 * Acts like a light weight dependency injection container.
 */
public class ServiceProvider
{
	/**
	 * Created eagerly when the class loads; there is one instance per process.
	 */
	private static ServiceProvider providerInstance = new ServiceProvider();

	private HashMap<String, ServiceBase> serviceContainer = new HashMap<String, ServiceBase>();

	/**
	 * Returns the instance of service provider
	 * 
	 * @return The instance of service provider
	 */
	public static ServiceProvider getServiceProvider()
	{
		return providerInstance;
	}

	/**
	 * Registers a new implementation of the given interface
	 * 
	 * @param serviceInterface
	 *            the interface to register
	 * @param implementingClass
	 *            the implementation of the given interface to register
	 * 
	 * @param <T>
	 *            The type of the service interface
	 */
	public <T extends ServiceBase> void registerService(Class<T> serviceInterface, T implementingClass)
	{
		// Keyed by the interface's canonical name. Registering the same interface again replaces
		// the earlier implementation.
		serviceContainer.put(serviceInterface.getCanonicalName(), implementingClass);
	}

	/**
	 * Returns the instance of the specified interface.
	 * 
	 * @param serviceInterface
	 *            The interface to be returned
	 * 
	 * @param <T>
	 *            The type of the service interface
	 */
	public <T extends ServiceBase> T getService(Class<T> serviceInterface)
	{
		// Unchecked cast. Returns null when nothing is registered for the interface.
		return (T) serviceContainer.get(serviceInterface.getCanonicalName());
	}

	/**
	 * Shutsdown all services
	 */
	public synchronized void shutdown()
	{
		// Services are shut down in HashMap order, not registration order.
		for (ServiceBase service : serviceContainer.values())
		{
			service.shutdown();
		}
		serviceContainer.clear();
	}

	/**
	 * Initializes all services after all are added to the provider.
	 */
	public synchronized void postInitialize()
	{
		// Runs in HashMap order, so no service may rely on another having been post-initialized
		// first.
		for (ServiceBase service : serviceContainer.values())
		{
			service.postInitialize();
		}
	}

	/**
	 * Returns <c>true</c> if services are registered otherwise <c>false</c>.
	 * 
	 * @return <c>true</c> if services are registered otherwise <c>false</c>.
	 */
	public boolean hasServices()
	{
		return !serviceContainer.isEmpty();
	}

	/**
	 * The base interface for services
	 */
	public static interface ServiceBase
	{
		/**
		 * This method is called after all services are registered.
		 */
		public void postInitialize();

		/**
		 * This method is called on shutsdown.
		 */
		public void shutdown();
	}
}
