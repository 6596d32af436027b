/*
 * Declares the storage contract for species, species configurations, log forms and sightings.
 * Reads come back either as cursors or as collections and single objects. Most write operations
 * return a boolean result, while a few return void or a list. Many species queries take a language
 * string, so species data is requested per language.
 */
package org.gallalio.anymallog.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;

import de.soltevo.interfaces.SimpleCallbackListener;
import de.soltevo.services.ServiceProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gallalio.anymallog.data.LogForm;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.data.PictureInformation;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.SightingInformation;
import org.gallalio.anymallog.data.SightingSet;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesConfigurationDescription;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.data.SpeciesWikiInformation;
import org.gallalio.anymallog.enums.SearchSpeciesNameConstraint;
import org.gallalio.anymallog.gui.adapter.SimpleCursorWrapper;

public interface PersistenceService extends ServiceProvider.ServiceBase {

    void populateLogFormWithComponent(LogForm logForm);

    /**
     * The three species cursor queries share the search pattern, taxon and name-constraint
     * filters. Two are keyed by language and return a CursorWrapper; the configuration variant
     * returns a plain Cursor.
     */
    CursorWrapper getAllSpeciesInformationCursor(String language, String searchPattern, String taxon, SearchSpeciesNameConstraint speciesNameConstraint);

    Cursor getSpeciesInformationCursor(SpeciesConfiguration configuration, String searchPattern, String taxon, SearchSpeciesNameConstraint speciesNameConstraint);

    CursorWrapper getFavoriteSpeciesInformationCursor(String language, String searchPattern, String taxon, SearchSpeciesNameConstraint speciesNameConstraint);

    /**
     * Looks up one sighting by id for a language, while the overload below takes no arguments and
     * returns a collection.
     */
    SightingInformation getSightingInformation(int activitySightingId, String language);

    Collection<SightingInformation> getSightingInformation();

    CursorWrapper getSightingInformationCursor();

    /**
     * Species can be fetched by a list of uids plus language, by configuration, or singly by a
     * Long id plus language.
     */
    Collection<SpeciesInformation> getSpeciesInformation(ArrayList<String> speciesUids, String language);

    Collection<SpeciesInformation> getSpeciesInformation(SpeciesConfiguration configuration);

    SpeciesConfiguration getConfigurationWithoutContent(String language, String configurationUid);

    SpeciesConfiguration getDefaultConfiguration(String language);

    SpeciesConfiguration getConfiguration(String language, String configurationUid);

    SpeciesInformation getSpeciesInformation(Long speciesId, String language);

    HashMap<String, SpeciesWikiInformation> getSpeciesWikipediaInfo(SpeciesConfiguration configuration);

    boolean hasFavoriteSpecies();

    boolean insertLogForm(LogForm logform);

    void changeLogFormActiveState(LogForm logform);

    /**
     * Three independent inputs: the locale string, whether components are loaded, and whether only
     * active forms are returned.
     */
    ArrayList<LogForm> loadLogForms(String locale, boolean withComponents, boolean activeOnly);

    boolean deleteLogForm(LogForm logform);

    /**
     * The returned list holds SpeciesInformation rather than a boolean, and a flag decides whether
     * the transmitted date is set.
     */
    ArrayList<SpeciesInformation> insertSightings(SightingSet sightingSet, boolean setTransmittedDate);

    ArrayList<Sighting> loadSightings();

    /**
     * Stores a new sighting together with its log form values; true when everything was stored.
     */
    boolean storeSighting(Sighting sighting);

    boolean updateSpeciesFavoriteState(String speciesUid, boolean isFavorite);

    /**
     * Three ways to add species: full objects without a configuration, full objects into a named
     * configuration, or existing species by uid into a configuration.
     */
    boolean addSpeciesInformation(ArrayList<SpeciesInformation> speciesList, String language);

    boolean addSpeciesInformationToConfiguration(ArrayList<SpeciesInformation> speciesList, String configurationUid, String language);

    boolean addSpeciesToConfiguration(ArrayList<String> speciesUids, String configurationUid, String language);

    boolean updateSightingToTransmitted(Sighting sighting);

    boolean updateSighting(Sighting sighting);

    boolean updateSightingState(Sighting sighting);

    /**
     * Takes the new values and the name of the column the update is for.
     */
    boolean updateSpeciesTable(ContentValues newContent, String columnToUpdate);

    boolean updateAllSpeciesToVisible();

    boolean updateSightingWithCustomPicture(Sighting sighting, String path);

    List<SpeciesConfigurationDescription> listDeleteableConfigurations();

    boolean deleteSighting(Sighting sighting);

    boolean updateConfiguration(SpeciesConfiguration speciesConfiguration);

    Map<String, HashMap<String, String>> getAvailableConfigurations();

    SimpleCursorWrapper getAvailableConfigurationsCursorWrapper();

    boolean deleteAllSightings();

    int getNumberOfSpecies(String language);

    int getNumberOfSpecies(SpeciesConfiguration configuration);

    int getNumberOfFavoriteSpecies(String language);

    /**
     * Longitude comes before latitude in this signature, so callers must not pass them in the
     * usual latitude-first order.
     */
    Collection<SpeciesConfiguration> getClosestConfigurationsForLocation(double longitude, double latitude, String language, int maximumNumber);

    ArrayList<SpeciesConfiguration> getSpeciesGuides(String language, int maximumNumber);

    boolean updateSpeciesToVisible(String speciesUid, String language);

    SimpleCursorWrapper getSpeciesNamesCursorWrapper(String language, String speciesNamePattern);

    /**
     * Returns a list of the same Parameter<String> type that updateSpeciesWithNuids accepts.
     */
    ArrayList<Parameter<String>> getAllSpeciesUidsWithoutNuid();

    void updateSpeciesWithNuids(ArrayList<Parameter<String>> parametersWithNuids);

    boolean saveConfiguration(SpeciesConfiguration configurationToSave);

    HashMap<String, ArrayList<SpeciesConfiguration>> getAllSpeciesConfigurations();

    void updatePictureInformation(String imageUrl, String authorName, PictureInformation pictureInformation);

    ArrayList<Sighting> getAllSightingsToPublish();

    /**
     * Returns nothing; results are handed to the SimpleCallbackListener one SpeciesInformation at
     * a time.
     */
    void getConfigurationContent(SpeciesConfiguration configuration, SimpleCallbackListener<SpeciesInformation> callback);

    boolean deleteConfiguration(String configurationUid);
}
