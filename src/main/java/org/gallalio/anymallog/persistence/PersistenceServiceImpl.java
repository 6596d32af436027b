/*
 * Serves as the app's single persistence entry point by routing every call to one of two databases
 * that the constructor creates and keeps for the object's lifetime. Configuration, species,
 * picture and favorite queries go to the configuration database, while sightings and log forms go
 * to the sighting database. Most methods return the database result unchanged, so success flags,
 * cursors and collections come straight from the underlying store. The insertSightings method is
 * the one place that uses both stores together: it registers each sighting's species, then stores
 * the sighting itself. The shutdown method closes both stores, and the fields are never reassigned
 * afterwards.
 */
package org.gallalio.anymallog.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import de.soltevo.interfaces.ProgressListener;
import de.soltevo.interfaces.SimpleCallbackListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gallalio.anymallog.data.DetailedSighting;
import org.gallalio.anymallog.data.LogForm;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.data.PictureInformation;
import org.gallalio.anymallog.data.Position;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.SightingInformation;
import org.gallalio.anymallog.data.SightingSet;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesConfigurationDescription;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.data.SpeciesWikiInformation;
import org.gallalio.anymallog.enums.SearchSpeciesNameConstraint;
import org.gallalio.anymallog.gui.adapter.SimpleCursorWrapper;
import org.gallalio.anymallog.services.PersistenceService;

/**
 * Implementation of the respective interface, offering methods to interact
 * with the database.
 */
public class PersistenceServiceImpl implements PersistenceService {

	/*
	 * The database which is configured to load the configuration from the
	 * server and the respective species information per configuration.
	 */
	private ConfigurationDatabase configurationDatabase = null;

	/*
	 * The database which is responsible for the storage of the user defined
	 * data for sightings.
	 */
	private SightingDatabase sightingDatabase = null;

	/**
	 * Initializes the implementation by entering the arguments to the fields.
	 * @param context The application context for this service, to instantiate the databases.
     * @param progressListener The optional listener for the progress of the configuration database.
	 */
    public PersistenceServiceImpl(Context context, ProgressListener progressListener) {
        // Both databases are built before the picture directories are prepared, so a failing
        // database constructor leaves the directories untouched; the progress listener reaches
        // only the configuration database.
        configurationDatabase = new ConfigurationDatabase(context, progressListener);
        sightingDatabase = new SightingDatabase(context);
		PictureWorker.createPictureDirectories();
    }

   /**
    * Intializes the implementation by entering the arguments to the fields.
    * @param context The application context for this service, to instantiate the databases.
    */
	public PersistenceServiceImpl(Context context) {
		// Chains to the main constructor with a null progress listener, which the listener's
		// documentation marks as optional, so both constructors share the same setup order.
		this(context, null);
	}

	/**
	 * Left empty on purpose: all setup happens in the constructor, so callers following the
	 * interface's initialize sequence can call this without effect.
	 */
	@Override
	public void postInitialize() {
	// Nothing to do for this implementation on post initialization.
	}

	@Override
	public Map<String, HashMap<String, String>> getAvailableConfigurations() {
		return configurationDatabase.getAvailableConfigurations();
	}

	@Override
	public SimpleCursorWrapper getAvailableConfigurationsCursorWrapper() {
		return configurationDatabase.getAvailableConfigurationsCursorWrapper();
	}

	@Override
	public List<SpeciesConfigurationDescription> listDeleteableConfigurations() {
		return configurationDatabase.listDeleteableConfigurations();
	}

	@Override
	public HashMap<String, ArrayList<SpeciesConfiguration>> getAllSpeciesConfigurations() {
		return configurationDatabase.getAllSpeciesConfigurations();
	}

    @Override
    public SpeciesConfiguration getConfigurationWithoutContent(String localeToLoad, String idOfConfiguration) {
        return configurationDatabase.getConfigurationWithoutContent(localeToLoad, idOfConfiguration);
    }

	@Override
	public SpeciesConfiguration getConfiguration(
			String localeToLoad,
			String idOfConfiguration) {
		// Unlike getConfigurationWithoutContent above, this variant is the one without the
		// "WithoutContent" restriction; both take the locale first and the configuration id
		// second.
		return configurationDatabase
				.getConfiguration(localeToLoad, idOfConfiguration);
	}

	@Override
	public void getConfigurationContent(
			SpeciesConfiguration configuration,
			SimpleCallbackListener<SpeciesInformation> listener) {
		// No value is returned here; the species information arrives through the listener, so
		// callers must handle the result in the callback rather than after this call.
		configurationDatabase.getSpeciesInformation(configuration, listener);
	}


	@Override
	public SpeciesConfiguration getDefaultConfiguration(String language) {
		return configurationDatabase.getDefaultConfiguration(language);
	}

	@Override
	public boolean saveConfiguration(SpeciesConfiguration toSave) {
		// The database's boolean is passed through unchanged, so a false result reports a failed
		// save without any retry or rollback at this level.
		return configurationDatabase.saveConfiguarion(toSave);
	}

	@Override
	public boolean updateConfiguration(SpeciesConfiguration toStore) {
		return configurationDatabase.updateConfiguration(toStore);
	}

	@Override
	public boolean addSpeciesToConfiguration(ArrayList<String> speciesUids, String configurationUid, String configurationLanguage){
	    // Only uids are passed here, whereas addSpeciesInformationToConfiguration below passes
	    // full SpeciesInformation objects for the same configuration uid and language.
	    return configurationDatabase.addSpeciesToConfiguration(speciesUids, configurationUid, configurationLanguage);
	}

	@Override
	public boolean addSpeciesInformationToConfiguration(ArrayList<SpeciesInformation> speciesToAdd, String configurationUid, String language){
	    return configurationDatabase.addSpeciesInformationToConfiguration(speciesToAdd, configurationUid, language);
	}

	@Override
    public boolean addSpeciesInformation(ArrayList<SpeciesInformation> speciesToAdd, String language) {
        return configurationDatabase.addSpeciesInformation(speciesToAdd, language);
	}

	@Override
	public Collection<SpeciesInformation> getSpeciesInformation(ArrayList<String> speciesUids, String language) {
		// This overload selects species by uid list and language; the overload taking a
		// SpeciesConfiguration further below selects by configuration instead.
		return configurationDatabase.getSpeciesInformation(speciesUids, language);
	}

	@Override
	public HashMap<String, SpeciesWikiInformation> getSpeciesWikipediaInfo(
			SpeciesConfiguration configuration) {
		return configurationDatabase.getSpeciesWikipediaInfo(configuration);
	}

	@Override
	public boolean deleteConfiguration(String keyForDelete) {
		// The key is forwarded as given; entries returned by listDeleteableConfigurations are the
		// ones the database offers for deletion.
		return configurationDatabase.deleteConfiguration(keyForDelete);
	}

	@Override
	public Collection<SpeciesInformation> getSpeciesInformation(
			SpeciesConfiguration currentConfiguration) {
		return configurationDatabase.getSpeciesInformation(currentConfiguration);
	}

    @Override
    public boolean updateSpeciesTable(ContentValues newContent, String columnToUpdate) {
        return configurationDatabase.updateSpeciesTable(newContent, columnToUpdate);
    }

    @Override
    public boolean updateSpeciesToVisible(String speciesUid, String language) {
        return configurationDatabase.updateSpeciesToVisible(speciesUid, language);
    }

    @Override
    public boolean updateAllSpeciesToVisible() {
        return configurationDatabase.updateAllSpeciesToVisible();
    }

    @Override
    public ArrayList<Sighting> loadSightings() {
        // Reads from the sighting database only; species details live in the configuration
        // database and are not merged in here.
        return sightingDatabase.loadSightings();
    }


    /*****
     * S T O R E / sighting methods.
     *****/
    @Override
    public boolean storeSighting(Sighting toSave) {
        return sightingDatabase.storeSighting(toSave);
    }

    @Override
    public ArrayList<Sighting> getAllSightingsToPublish() {
        // The selection of which sightings still need publishing is made entirely inside the
        // sighting database.
        return sightingDatabase.getAllSightingsToPublish();
    }

    @Override
    public boolean updateSighting(Sighting toUpdate) {
        return sightingDatabase.updateSighting(toUpdate);
    }

    @Override
    public boolean updateSightingWithCustomPicture(Sighting toUpdate, String customPicture) {
        return sightingDatabase.updateSightingWithCustomPicture(toUpdate, customPicture);
    }

    @Override
    public boolean updateSightingState(Sighting toUpdate) {
        return sightingDatabase.updateSightingState(toUpdate);
    }

	@Override
	public boolean updateSightingToTransmitted(Sighting toUpdate) {
        // The transmitted flag is set on the object before the write so that updateSightingState
        // persists it; if the write fails, the in-memory sighting stays marked as transmitted
        // while the stored row does not.
        toUpdate.setTransmittedToServer();
		return sightingDatabase.updateSightingState(toUpdate);
	}

	@Override
	public boolean deleteSighting(Sighting toDelete) {
		return sightingDatabase.deleteSighting(toDelete);
	}

	@Override
	public boolean deleteAllSightings() {
		// Clears sightings only; configurations and species in the other database are left as they
		// are.
		return sightingDatabase.deleteAll();
	}

	@Override
	public Collection<SightingInformation> getSightingInformation() {
		return sightingDatabase.getSightingInformation();
	}

	@Override
	public CursorWrapper getSightingInformationCursor() {
		return sightingDatabase.getSightingInformationCursor();
	}

	@Override
	public SightingInformation getSightingInformation(int rowId, String language) {
		// Looks up a single sighting by its row id, with the language choosing which localized
		// species data accompanies it.
		return sightingDatabase.getSightingInformation(rowId, language);
	}

	@Override
	public SimpleCursorWrapper getSpeciesNamesCursorWrapper(String locale,
			String speciesNamePattern) {
		return configurationDatabase.getSpeciesNamesCursorWrapper(locale, speciesNamePattern);
	}

	@Override
	public SpeciesInformation getSpeciesInformation(Long speciesDatabaseId, String language) {
		// Takes the species' database id as a boxed Long, not its uid, and reads it from the
		// configuration database.
		return configurationDatabase.getSpeciesInformation(speciesDatabaseId, language);
	}

    @Override
    public CursorWrapper getSpeciesInformationCursor(SpeciesConfiguration configuration, String searchPattern, String taxon, SearchSpeciesNameConstraint searchConstraintType) {
        return configurationDatabase.getSpeciesInformationCursor(configuration, searchPattern, taxon, searchConstraintType);
    }

	@Override
	public void updatePictureInformation(String speciesUid, String pathToPicture,
			PictureInformation pictureInformation) {
		configurationDatabase.updatePictureInformation(speciesUid, pathToPicture, pictureInformation);
	}

    @Override
    public Collection<SpeciesConfiguration> getClosestConfigurationsForLocation(double longitude, double latitude, String localeToLoad, final int maxResults) {
        // Longitude comes before latitude here, the reverse of the Position constructor used in
        // insertSightings, so argument order must be kept when calling.
        return configurationDatabase.getClosestConfigurationsForLocation(longitude, latitude, localeToLoad, maxResults);
    }

    @Override
    public boolean hasFavoriteSpecies() {
        return configurationDatabase.hasFavoriteSpecies();
    }

    @Override
    public CursorWrapper getFavoriteSpeciesInformationCursor(
    		String language, String searchPattern, String taxon,
			SearchSpeciesNameConstraint searchConstraintType
    		) {
        return configurationDatabase.getFavoriteSpeciesInformationCursor(language, searchPattern, taxon, searchConstraintType);
    }

    @Override
    public CursorWrapper getAllSpeciesInformationCursor(
    		String language, String searchPattern, String taxon,
			SearchSpeciesNameConstraint searchConstraintType
    		) {
        return configurationDatabase.getAllSpeciesInformationCursor(language, searchPattern, taxon, searchConstraintType);
    }

    @Override
    public boolean updateSpeciesFavoriteState(String speciesUid, boolean isFavorite) {
        return configurationDatabase.updateSpeciesFavoriteState(speciesUid, isFavorite);
    }

    @Override
    public ArrayList<SpeciesConfiguration> getSpeciesGuides(String language, int maxResults) {
        // maxResults is forwarded unchanged; any limit handling happens in the configuration
        // database.
        return configurationDatabase.getSpeciesGuides(language, maxResults);
    }

    @Override
    public int getNumberOfSpecies(SpeciesConfiguration configuration) {
        // Counts species for one configuration; the overload below counts by language across the
        // database.
        return configurationDatabase.getNumberOfSpecies(configuration);
    }

    @Override
    public int getNumberOfSpecies(String language) {
        return configurationDatabase.getNumberOfSpecies(language);
    }

	@Override
	public ArrayList<SpeciesInformation> insertSightings(SightingSet mySightings, boolean loadedFromServer) {
		ArrayList<SpeciesInformation> insertedInformation = new ArrayList<SpeciesInformation>();
        // Each sighting is flagged as transmitted or not before any storage, so the stored state
        // records whether it came from the server.
        for(DetailedSighting detailedSighting : mySightings.getDetailedSightings()) {
            detailedSighting.setTransmittedToServer(loadedFromServer);
            // The species is inserted for every sighting, including ones already stored, so the
            // configuration database holds the species even when the sighting is a duplicate.
            configurationDatabase.insertSpecies(detailedSighting, mySightings.getLanguage());
			// Only add the species information, if the sighting was NOT already inserted in the database,
			// because if the sighting is already inside the database, it should be already shown in the list.
            if(sightingDatabase.checkAndStoreSighting(detailedSighting)){
                // Save the information to a collection, to add them to
                // the respective fragments.
                SpeciesInformation information = new SpeciesInformation(0, detailedSighting.getSpeciesUid(),
                		null, detailedSighting.getSpeciesName(), detailedSighting.getSpeciesAlternativeName(),
                        null, null, detailedSighting.getWikipediaUrl(), null, true,
                        new Position(detailedSighting.getLatitude(), detailedSighting.getLongitude(), detailedSighting.getPositionAccuracy()));
                // Only sightings newly stored reach this line; for a set of three sightings where
                // one is already in the database, the returned list holds two entries, and an
                // empty list means nothing new was stored.
                insertedInformation.add(information);

            }
        }
		// The returned list is a fresh one created per call, filled in the order of the set's
		// detailed sightings.
		return insertedInformation;
	}

	@Override
	public int getNumberOfFavoriteSpecies(String language) {
		return configurationDatabase.getNumberOfFavoriteSpecies(language);
	}

	@Override
	public ArrayList<LogForm> loadLogForms(String locale, boolean withComponents, boolean activeOnly) {
		return sightingDatabase.loadLogForms(locale, withComponents, activeOnly);
	}

	@Override
	public boolean insertLogForm(LogForm logFormToSave) {
		// The single form is handed to insertLogforms, the database's method of that name, and its
		// boolean result is returned.
		return sightingDatabase.insertLogforms(logFormToSave);
	}

	@Override
	public boolean deleteLogForm(LogForm formToDelete) {
		return sightingDatabase.deleteLogForm(formToDelete);
	}

	@Override
	public void populateLogFormWithComponent(LogForm logForm) {
		sightingDatabase.populateLogFormWithComponent(logForm);
	}

	@Override
	public void changeLogFormActiveState(LogForm toChange) {
		// The database call's result decides whether the object changes, keeping the in-memory
		// enabled flag in step with storage.
		if(sightingDatabase.changeLogFormActiveState(toChange)){
			// Toggles rather than sets the flag, so the object must reflect the stored state
			// before this call; on failure it is left unchanged.
			toChange.setEnabled(!toChange.isEnabled());
		}
	}

	@Override
	public ArrayList<Parameter<String>> getAllSpeciesUidsWithoutNuid() {
		// Returns pairs used as the input for updateSpeciesWithNuids once nuids have been resolved
		// for them.
		return configurationDatabase.getAllSpeciesUidsWithoutNuid();
	}

	@Override
	public void updateSpeciesWithNuids(ArrayList<Parameter<String>> nuidMappings) {
		// The mappings are passed to the database's updateSpeciesWithNuid method; nothing is
		// returned, so failures are not reported to the caller.
		configurationDatabase.updateSpeciesWithNuid(nuidMappings);

	}

	@Override
	public void shutdown() {
		// The sighting database is shut down before the configuration database; both fields keep
		// their references afterwards, since they are assigned only in the constructor.
		sightingDatabase.shutdown();
		configurationDatabase.shutdown();
	}
}
