/*
 * Receives species configurations and their species from a parser and writes them to persistence
 * in batches of up to 25, so a large download is not held in memory all at once. Each new
 * configuration is stored at once and becomes the target for the species that follow. Anything
 * left in the buffer is stored when the next configuration starts or when parsing completes.
 */
package org.gallalio.anymallog.config;

import de.soltevo.interfaces.CallbackListener;

import java.util.ArrayList;

import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.services.PersistenceService;

public class BaseConfigurationDownloadListener implements
		CallbackListener<SpeciesConfiguration, SpeciesInformation> {
	private final static String TAG = BaseConfigurationDownloadListener.class
			.getName();

	/**
	 * With 60 species, elementParsed stores two batches of 25, and the last 10 are stored by
	 * parsingComplete or the next newBaseElement.
	 */
	private final static int INFORMATION_BUFFER_COUNT = 25;
	protected AnymalLogConfigurationService configService = null;
	protected PersistenceService persistence = null;
	private ArrayList<SpeciesInformation> parsedInformation = new ArrayList<SpeciesInformation>();
	private SpeciesConfiguration currentConfiguration = null;

	public BaseConfigurationDownloadListener(
			AnymalLogConfigurationService configService,
			PersistenceService persistence) {
		this.configService = configService;
		this.persistence = persistence;
	}

	@Override
	public void baseElementParsed(SpeciesConfiguration parentElement) {

	}

	@Override
	public void elementParsed(SpeciesInformation parsedElement) {
		parsedInformation.add(parsedElement);

		if (parsedInformation.size() >= INFORMATION_BUFFER_COUNT) {
			storeParsedInformation();
		}
	}

	/** Stores the buffered species under currentConfiguration's uid and language. */
	private void storeParsedInformation() {
		// currentConfiguration is set only by newBaseElement, so that call must come before the
		// 25th elementParsed.
		persistence
				.addSpeciesInformationToConfiguration(parsedInformation,
						currentConfiguration.getConfigurationUid(),
						currentConfiguration.getLanguage());
		parsedInformation.clear();
	}

	@Override
	public void parsingComplete(SpeciesConfiguration result) {
		// The last batch is stored under the uid and language of the result, not those of
		// currentConfiguration.
		if (parsedInformation.size() > 0) {
			persistence.addSpeciesInformationToConfiguration(parsedInformation,
					result.getConfigurationUid(), result.getLanguage());
			parsedInformation.clear();
		}
	}

	@Override
	public void newBaseElement(SpeciesConfiguration parentElement) {
		// Stores the buffer first, so buffered species stay with the configuration they were
		// parsed under.
		if (currentConfiguration != null && parsedInformation.size() > 0) {
			storeParsedInformation();
		}
		this.currentConfiguration = parentElement;
		persistence.updateConfiguration(parentElement);
	}
}
