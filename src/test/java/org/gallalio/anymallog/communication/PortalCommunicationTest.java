/*
 * Runs the app's real configuration, connectivity and ServerCommunication code against a
 * PortalStub started on port 0. It covers species name search, the species list for a position,
 * sighting upload and the per-client sighting list, and device registration. setUp points the
 * configuration at the stub's actual port before any request, and tearDown stops the stub. Most
 * requests go through send, which builds them with CommunicationSerializer on a fresh
 * ServerCommunication from the factory and returns the parsed response.
 */
package org.gallalio.anymallog.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ConnectivityServiceImpl;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationServiceImpl;
import org.gallalio.anymallog.data.Certainty;
import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.data.ContentType;
import org.gallalio.anymallog.data.DetailedSighting;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.SightingSet;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.data.Status;
import org.gallalio.anymallog.data.StatusCode;
import org.gallalio.anymallog.data.Type;
import org.gallalio.anymallog.enums.AnymalLogParameter;
import org.gallalio.anymallog.enums.CommunicationType;
import org.gallalio.anymallog.persistence.PersistenceServiceImpl;
import org.gallalio.anymallog.xml.CommunicationSerializer;
import org.gallalio.portalstub.PortalStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The portal jobs through the app's own communication code, against the portal stand-in on the port build.properties names. */
@RunWith(RobolectricTestRunner.class)
public class PortalCommunicationTest
{
	private Context context;
	/**
	 * Replaced inside the upload test by a new instance, so send reads this field anew on every
	 * call.
	 */
	private AnymalLogConfigurationServiceImpl configuration;
	private ConnectivityService connectivity;
	private PortalStub portal;

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		configuration = new AnymalLogConfigurationServiceImpl(context);
		connectivity = new ConnectivityServiceImpl(context, configuration);
		portal = PortalStub.start(0);
		// The port the stub really bound to, since 0 was passed to start.
		configuration.setServerPort(portal.getPort());
	}

	@After
	public void tearDown()
	{
		portal.stop();
	}

	/**
	 * Serializes a request of the given type carrying the given parameters, sends it, and returns
	 * the response as parsed by the communication code.
	 */
	private Communication<?> send(CommunicationType type, Parameter<?>... parameters)
	{
		ServerCommunication communication = ServerCommunicationFactory.createServerCommunication(configuration, connectivity);
		// Copied into an ArrayList because Arrays.asList returns a fixed-size list backed by the
		// array.
		communication.sendRequest(new CommunicationSerializer().createRequestWithParameters(type, configuration,
				new ArrayList<Parameter<?>>(Arrays.asList(parameters))));
		return communication.getResponse();
	}

	private static Parameter<String> language(String language)
	{
		// Sets the language in which the response names species; "de" gives German names and "en"
		// English ones.
		return new Parameter<String>(AnymalLogParameter.CONFIGURATION_LANGUAGE.toString(), language, Parameter.ValueType.String);
	}

	@Test
	public void nameSearchReturnsTheMatchingSpecies()
	{
		// as OnlineSpeciesNameFilter asks for a typed name
		Communication<?> response = send(CommunicationType.SearchSpeciesRequest, language("de"),
				new Parameter<String>(AnymalLogParameter.SEARCH_PATTERN.toString(), "%fuchs%", Parameter.ValueType.String),
				new Parameter<Long>(AnymalLogParameter.SPECIESNAME_SEARCHTYPE.toString(), 0L, Parameter.ValueType.Long));

		// A name search is answered with a species list content type.
		assertEquals(ContentType.SpeciesList, response.getContentType());
		List<?> found = (List<?>) response.getContent();
		// The pattern %fuchs% matches exactly one species, whose German and scientific names
		// follow.
		assertEquals(1, found.size());
		assertEquals("Rotfuchs", ((SpeciesInformation) found.get(0)).getSpeciesName());
		assertEquals("Vulpes vulpes", ((SpeciesInformation) found.get(0)).getSpeciesAlternativeName());
	}

	@Test
	public void listForAPositionHoldsTheSpeciesNearIt()
	{
		// The position and search radius must be set before loading, because the load reads them
		// from the configuration.
		configuration.setLatitudePosition(53.55);
		configuration.setLongitudePosition(10.0);
		configuration.setSearchRadius(10);

		// Loads the species configuration for the configured position, storing it through a new
		// PersistenceServiceImpl and fetching it over a new ServerCommunication.
		SpeciesConfiguration list = new CommunicationWorker().loadSpeciesConfigurationByPosition(configuration,
				new PersistenceServiceImpl(context), ServerCommunicationFactory.createServerCommunication(configuration, connectivity));

		List<String> uids = new ArrayList<String>();
		for (SpeciesInformation species : list.getSpeciesList())
		{
			uids.add(species.getSpeciesUid());
		}
		// hedgehog, blackbird and robin live near Hamburg; the fox and sparrow only elsewhere
		assertEquals(Arrays.asList("10003", "10004", "10005"), uids);
		// Besides the species, the response names the place nearest the position.
		assertEquals("Hamburg", list.getNearbyName());
	}

	@Test
	public void uploadedSightingComesBackForTheSameClientOnly()
	{
		// GregorianCalendar months count from zero, so 5 here is June; the uid 10001 is the
		// species the sighting list later returns as Red fox.
		Sighting sighting = new Sighting(11.576, 48.137, 12, new GregorianCalendar(2012, 5, 1, 14, 3, 22), "10001", (short) 2, Certainty.probable);
		ServerCommunication upload = ServerCommunicationFactory.createServerCommunication(configuration, connectivity);
		// The upload carries the configuration's own client id, version and platform, the same id
		// the later SightingsRequest sends.
		upload.sendRequest(new Communication<ArrayList<Sighting>>(configuration.getClientID(), configuration.getClientVersion(),
				configuration.getClientPlatform(), new Type(CommunicationType.UploadRequest), ContentType.Sighting,
				new ArrayList<Sighting>(Arrays.asList(sighting))));
		// An upload is answered with a Status, and Ok means the sighting was accepted.
		assertEquals(StatusCode.Ok, ((Status) upload.getResponse().getContent()).getStatusCode());

		SightingSet mine = (SightingSet) send(CommunicationType.SightingsRequest, language("en")).getContent();
		assertEquals(1, mine.getDetailedSightings().size());
		DetailedSighting returned = mine.getDetailedSightings().get(0);
		assertEquals("10001", returned.getSpeciesUid());
		// The name comes back in English because this request asked for language en.
		assertEquals("Red fox", returned.getSpeciesName());
		assertEquals(Certainty.probable, returned.getCertainty());

		// another install has another client id
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(context.getString(R.string.settingClientId)).commit();
		configuration = new AnymalLogConfigurationServiceImpl(context);
		// The new instance is pointed at the stub again, as in setUp.
		configuration.setServerPort(portal.getPort());
		SightingSet others = (SightingSet) send(CommunicationType.SightingsRequest, language("en")).getContent();
		// A client id that uploaded nothing gets an empty sighting set.
		assertTrue(others.getDetailedSightings().isEmpty());
	}

	@Test
	public void deviceCountsAsRegisteredOnlyAfterItsPageWasSubmitted() throws Exception
	{
		// Before the registration page is submitted, the check leaves the device marked as not
		// registered.
		CommunicationWorker.checkIfDeviceRegisteredSynchron(configuration, connectivity);
		assertFalse(configuration.isDeviceRegistered());

		// the form of the registration page StartActivity opens, reached through a proxy as the WebView would
		HttpURLConnection page = (HttpURLConnection) new URL("http://wildlog.example/mobile/" + configuration.getClientID() + "/?locale=en")
				.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", portal.getPort())));
		// With output enabled, HttpURLConnection sends the request as a POST carrying the form
		// body written below.
		page.setDoOutput(true);
		try (OutputStream form = page.getOutputStream())
		{
			form.write("user=tester&connect=Connect".getBytes("UTF-8"));
		}
		// Reading the response code sends the request, so the form is submitted at this point.
		assertEquals(200, page.getResponseCode());

		// The same check, run after submission, now marks the device as registered.
		CommunicationWorker.checkIfDeviceRegisteredSynchron(configuration, connectivity);
		assertTrue(configuration.isDeviceRegistered());
	}
}
