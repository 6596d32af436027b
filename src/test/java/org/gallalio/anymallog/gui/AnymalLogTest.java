/*
 * Opens AnymalLog with Robolectric once AppDriver has reached the start menu, and checks a single
 * flow through it. The species list must show the current species configuration in order. The Fix
 * button must freeze the shown position against later location updates. Choosing a species and a
 * certainty must let Save store a sighting. Positions are set through the at helper, and the saved
 * sighting is read back from the PersistenceService that the ServiceProvider holds.
 */
package org.gallalio.anymallog.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.soltevo.services.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

import org.gallalio.anymallog.AppDriver;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.services.PersistenceService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The classic logging screen, which the app offers no way into, started directly. */
@RunWith(RobolectricTestRunner.class)
public class AnymalLogTest {

	@After
	public void tearDown() {
		AppDriver.shutdown();
	}

	@Test
	public void opensWithCurrentListFixFreezesPositionAndSightingIsSaved() {
		// Reaching the menu sets up the services that are fetched below.
		AppDriver.startToMenu();
		// opened once the current list is loaded (opened while it loads, the rows come in the order they arrive)
		AnymalLogConfigurationService configuration = ServiceProvider.getServiceProvider().getService(AnymalLogConfigurationService.class);
		configuration.checkAndLoadSpeciesConfiguration();
		// Waits until loading has finished, so the expected order below is the final one.
		AppDriver.until(() -> !configuration.isLoadingSpeciesList());
		AnymalLog log = Robolectric.buildActivity(AnymalLog.class).setup().get();
		AppDriver.settle(200);
		List<String> expected = new ArrayList<String>();
		for (SpeciesInformation info : configuration.getCurrentSpeciesConfiguration().getSpeciesList()) {
			expected.add(info.getSpeciesUid());
		}
		ListAdapter rows = ((android.widget.ListView) log.findViewById(R.id.ListViewSpecies)).getAdapter();
		List<String> shown = new ArrayList<String>();
		// Stops at the first null item as well as at the count, so only species rows are compared.
		for (int i = 0; i < rows.getCount() && rows.getItem(i) != null; i++) {
			shown.add(((SpeciesInformation) rows.getItem(i)).getSpeciesUid());
		}
		assertFalse(shown.isEmpty());
		// The same uids must appear in the same order as the current configuration holds them.
		assertEquals(expected, shown);

		at(log, 47.5, 8.5);
		log.findViewById(R.id.buttonFix).performClick();
		AppDriver.settle(200);
		TextView position = (TextView) log.findViewById(R.id.textViewSightingPosition);
		String fixed = position.getText().toString();
		// A second location after the fix must leave the shown text unchanged.
		at(log, 48.5, 9.5);
		assertEquals(fixed, position.getText().toString());
		// Latitude 47.5 and longitude 8.5 are shown in degrees and minutes: 0.5 degrees is 30
		// minutes, giving 8°30' E and 47°30' N.
		assertEquals("8°30' E 47°30' N", fixed.trim());
		assertFalse(log.findViewById(R.id.buttonFix).isEnabled());
		assertEquals(View.VISIBLE, log.findViewById(R.id.textViewFixedClock).getVisibility());

		// a species and a certainty complete the sighting, which is then saved
		android.widget.ListView species = (android.widget.ListView) log.findViewById(R.id.ListViewSpecies);
		// Picks the first row, whose uid is expected.get(0) in the check below.
		species.performItemClick(species.getChildAt(0), 0, 0);
		log.findViewById(R.id.toggleButtonCertain).performClick();
		// Save becomes enabled only once both a species and a certainty are chosen.
		assertTrue(log.findViewById(R.id.buttonSave).isEnabled());
		log.findViewById(R.id.buttonSave).performClick();
		List<Sighting> saved = ServiceProvider.getServiceProvider().getService(PersistenceService.class).loadSightings();
		assertEquals(1, saved.size());
		assertEquals(expected.get(0), saved.get(0).getSpeciesUid());
		// No count was changed, so the sighting is stored with a count of 1.
		assertEquals(1, saved.get(0).getNumber());
	}

	private static void at(Context context, double latitude, double longitude) {
		// Reports the location with an accuracy of 5, then waits so that the screen can update.
		AppDriver.locate(context, latitude, longitude, 5);
		AppDriver.settle(200);
	}
}
