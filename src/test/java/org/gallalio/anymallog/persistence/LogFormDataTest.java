/*
 * Checks log forms, the values a sighting keeps for their fields, and a status answer as they pass
 * through the communication parser and the persistence service. A log form built from a parsed XML
 * answer is inserted and loaded back. A sighting with two form values is stored and loaded back,
 * and a status answer is parsed on its own. Each test compares what comes back against one
 * expected string, so field order and formatting matter.
 */
package org.gallalio.anymallog.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.gallalio.anymallog.data.Certainty;
import org.gallalio.anymallog.data.GuiComponent;
import org.gallalio.anymallog.data.LogForm;
import org.gallalio.anymallog.data.LogformInfo;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.Status;
import org.gallalio.anymallog.data.StatusCode;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.xml.CommunicationParser;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Log forms and their values through the parser and the sighting database, and a status answer.
 */
@RunWith(RobolectricTestRunner.class)
public class LogFormDataTest {
	/**
	 * A loadlogform answer with two components: a dropdown that carries items and default
	 * parameters, and a checkbox that carries none.
	 */
	private static final String FORM = "<communication id=\"portal\" version=\"1.0\" client=\"server\"><type>loadlogform_response</type>"
			+ "<guicomponent id=\"1701\" label=\"Weather\" type=\"dropdown\" ordernumber=\"1\"><parameter name=\"items\" type=\"string\">sunny,rain</parameter>"
			+ "<parameter name=\"default\" type=\"string\">sunny</parameter></guicomponent>"
			+ "<guicomponent id=\"1702\" label=\"Nest found\" type=\"checkbox\" ordernumber=\"2\"/></communication>";

	private final PersistenceService persistence = new PersistenceServiceImpl(RuntimeEnvironment.getApplication());

	@After
	public void closeDatabase() {
		// JUnit runs this after every test, even a failing one, so each test ends with the
		// sighting database shut down.
		new SightingDatabase(RuntimeEnvironment.getApplication()).shutdown();
	}

	/**
	 * Feeds the XML to a fresh parser, and the caller then asks the parser for its result by the
	 * expected type.
	 */
	private static CommunicationParser parse(String xml) {
		CommunicationParser parser = new CommunicationParser();
		parser.parseCommunication(new StringReader(xml));
		return parser;
	}

	private static String describe(List<GuiComponent> components) {
		StringBuilder text = new StringBuilder();
		for (GuiComponent component : components) {
			text.append(component.getId()).append(component.getLabel()).append(component.getType()).append(component.getOrdernumber());
			for (Parameter<?> parameter : component.getParameters()) {
				// Parameters named "required" are left out, so the expected text does not depend
				// on whether one is present.
				if (!"required".equals(parameter.getParameterName())) {
					text.append(parameter.getParameterName()).append('=').append(parameter.getParameterValue());
				}
			}
			text.append(';');
		}
		return text.toString();
	}

	@Test
	public void downloadedLogFormIsStoredAndLoadedWithItsFields() {
		LogForm form = new LogForm();
		form.setName("Breeding birds");
		form.setVersion(3);
		form.setId(17);
		form.setLocale("de");
		form.getComponents().addAll(parse(FORM).getResult(ArrayList.class).getContent());
		assertTrue(persistence.insertLogForm(form));

		ArrayList<LogForm> loaded = persistence.loadLogForms("de", true, true);
		assertEquals(1, loaded.size());
		LogForm stored = loaded.get(0);
		// The form was given locale "de" but is expected back as "DE", and as enabled although
		// enabled was never set.
		assertEquals("17 Breeding birds DE 3 true",
				stored.getId() + " " + stored.getName() + " " + stored.getLocale() + " " + stored.getVersion() + " " + stored.isEnabled());
		// Component 1701 gives 1701, Weather, dropdown and 1, followed by its two parameters,
		// while 1702 has no parameters, so only its id, label, type and order number appear.
		assertEquals("1701Weatherdropdown1items=sunny,raindefault=sunny;1702Nest foundcheckbox2;", describe(stored.getComponents()));
	}

	@Test
	public void sightingIsStoredAndLoadedWithItsLogFormValues() {
		Sighting sighting = new Sighting(11.5, 48.1, 12.0, new GregorianCalendar(), "2435099", (short) 2, Certainty.definite);
		// Form 17, field 1701, version 3, in the order the loop below reads them back with
		// getFormId, getFieldId and getVersion.
		sighting.getLogformInfo().add(new LogformInfo(17, 1701, 3, "rain"));
		sighting.getLogformInfo().add(new LogformInfo(17, 1702, 3, "true"));
		assertTrue(persistence.storeSighting(sighting));

		ArrayList<Sighting> loaded = persistence.loadSightings();
		assertEquals(1, loaded.size());
		StringBuilder values = new StringBuilder();
		for (LogformInfo info : loaded.get(0).getLogformInfo()) {
			values.append(info.getFormId()).append('/').append(info.getFieldId()).append('/').append(info.getVersion()).append('=').append(info.getValue()).append(';');
		}
		// The values must come back in the order they were added.
		assertEquals("17/1701/3=rain;17/1702/3=true;", values.toString());
	}

	@Test
	public void statusAnswerGivesCodeAndText() {
		Status status = parse("<communication id=\"portal\" version=\"1.0\" client=\"server\"><type>status_response</type>"
				+ "<status statuscode=\"error\">MediaStore_Duplicate</status></communication>").getResult(Status.class).getContent();
		// The attribute value "error" is expected to map to StatusCode.Error, and the element text
		// becomes the status text.
		assertEquals(StatusCode.Error, status.getStatusCode());
		assertEquals("MediaStore_Duplicate", status.getStatusText());
	}
}
