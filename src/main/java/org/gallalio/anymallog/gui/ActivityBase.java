/*
 * Provides the common base for the app's activities: on creation it fetches each shared service
 * from the process-wide ServiceProvider, or builds and registers it when absent, then applies the
 * configured language and records the locale. It builds the about, load-progress, send-progress
 * and quit dialogs on demand. Showing the send-progress dialog starts an asynchronous send whose
 * response is read back when that dialog is dismissed. Titles are formatted with the configuration
 * name, the language is reapplied after configuration changes, and subclasses hook in button
 * listeners and the GPS position display.
 */
package org.gallalio.anymallog.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import de.soltevo.interfaces.LocationResolverService;
import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ConnectivityServiceImpl;
import de.soltevo.services.LocationEvent;
import de.soltevo.services.LocationResolver;
import de.soltevo.services.ServiceProvider;

import java.util.Locale;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.AutomaticSightingPublisher;
import org.gallalio.anymallog.communication.ServerCommunicationFactory;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.config.AnymalLogConfigurationServiceImpl;
import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.gui.dialog.CustomProgressDialog;
import org.gallalio.anymallog.persistence.PersistenceServiceImpl;
import org.gallalio.anymallog.persistence.PictureWorker;
import org.gallalio.anymallog.services.BackgroundExecutor;
import org.gallalio.anymallog.services.LocalizationService;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.services.TaxonService;
import org.gallalio.anymallog.util.DialogUtil;
import org.gallalio.anymallog.util.LanguageUtil;
import org.gallalio.anymallog.util.LocalizationServiceImpl;

/**
 * Base activity that initializes the shared application services and provides the common dialogs.<br>
 * This class contains important global constants.
 *
 */

public abstract class ActivityBase extends AbstractMediaActivity {

  public static final String KEY_TOGGLE_VIEW = "TOGGLE_VIEW";
  public static final String KEY_ADAPTER_DISPLAY_MODE = "ADAPTER_DISPLAY_MODE";
  public static final String TAG_SWITCH_ADAPTER = "SWITCH_ADAPTER";
  public static final String KEY_STARTUPDIALOG = "STARTUPDIALOG";
  public static final String KEY_RESET_TAXON_FILTER = "RESET_TAXON_FILTER";
  public static final String SHOW_LANGUAGE_HINT = "SHOW_LANGUAGE_HINT";

  public static final int ID_START_WITH_CURRENT = 0;
  public static final int ID_START_WITH_POSITION = 1;
  public static final int ID_START_WITH_GUIDE = 2;
  public static final int ID_START_WITH_SELECTEXISTING = 3;
  /**
   * Key under which a search string is handed between activities; AdvancedSearchActivity removes
   * it from GallalioApplication.TransienApplicationInfo on resume, so each value is consumed once.
   */
  public static final String KEY_SEARCHPARAMETER = "SEARCHPARAMETER";


  private static final String TAG = ActivityBase.class.getName();

  /**
   * These service references are filled by initializeServices during onCreate and stay null until
   * then, so subclasses must not use them before calling super.onCreate.
   */
  protected ServiceProvider applicationServices = null;
  protected PersistenceService persistenceService = null;
  protected LocationResolverService gpsLocationService = null;

  protected BackgroundExecutor backgroundExecutor = null;

  protected AutomaticSightingPublisher publishingService = null;

  protected TaxonService taxonService = null;

  protected Locale currentLocale = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Services come first because LanguageUtil and the locale below both read
    // configurationService, which initializeServices sets.
    initializeServices();

    LanguageUtil.setLanguage(this, configurationService);

    // Enables the indeterminate progress indicator in the title bar; Android requires window
    // features to be requested before content is set.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    super.onCreate(savedInstanceState);
    currentLocale = new Locale(this.configurationService.getConfigurationLanguage());
  }

  /**
   * Builds the dialogs this base class knows, and any other id returns null. Android calls this
   * once per id and reuses the dialog, so setup needed on every showing lives in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    // about dialog
    case ID_ABOUT_DIALOG:
      dialog = DialogUtil.createAboutDialog(this, configurationService, ID_ABOUT_DIALOG);
      break;
    // progress while loading from the server
    case ID_PROGRESS_DIALOG:
      // Locks the screen to the orientation given by the R.integer.orientation resource once the
      // dialog is created.
      setRequestedOrientation(getResources().getInteger(R.integer.orientation));
      // Ids ID_PROGRESS_DIALOG and ID_SEND_SIGHTINGS_PROGRESS_DIALOG share the progressDialog field; whichever was created last overwrites it.
      progressDialog =
          new CustomProgressDialog(this, false, R.string.loadingFromServer);
      dialog = progressDialog;
      break;
    // progress while sending sightings
    case ID_SEND_SIGHTINGS_PROGRESS_DIALOG:
      setRequestedOrientation(getResources().getInteger(R.integer.orientation));
      progressDialog =
          new CustomProgressDialog(this, false, R.string.sendingSightings);
      // Registers the new dialog as a progress listener, so progress reported by
      // serverCommunication during the send is shown in it.
      serverCommunication.addProgressListener(progressDialog);
      dialog = progressDialog;
      break;
    // quit confirmation
    case ID_EXIT_DIALOG:
      dialog = new AlertDialog.Builder(this)
        .setMessage(R.string.quitQuestion)
        .setCancelable(false)
        .setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // The location resolver is deregistered before finishing, as it is a shared service
            // held by the ServiceProvider rather than by this activity.
            gpsLocationService.deregisterLocationResolver();
            ActivityBase.this.finish();
          }
        })
        .setNegativeButton(R.string.noText, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        })
        .create();
      break;
    }
    return dialog;
  }

  /**
   * Runs before every showing of a managed dialog, unlike onCreateDialog, so the settings here are
   * reapplied each time.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    switch (id) {
    case ID_PROGRESS_DIALOG: {
      ProgressDialog pd = (ProgressDialog) dialog;
      // Resets the load dialog to spinning and non-dismissable on each showing, so neither a back
      // press nor a touch outside closes it while loading.
      pd.setIndeterminate(true);
      pd.setCancelable(false);
      pd.setCanceledOnTouchOutside(false);
      break;
    }
    case ID_SEND_SIGHTINGS_PROGRESS_DIALOG: {
      // Each time dialog ID_SEND_SIGHTINGS_PROGRESS_DIALOG is shown, a new asynchronous send starts. Its result is evaluated only
      // when the dialog is dismissed.
      serverCommunication.startSendAsynchronous();
      // Setting the listener replaces the previous one, so handleCommunicationResponse runs once
      // per dismissal, even though the listener is set again on each showing.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          handleCommunicationResponse();
        }
      });
      break;
    }
    }
  }

  /**
   * Uses the given title as a String.format pattern filled with the configuration name: a base of
   * "%s: Search" with the name "Birds" becomes "Birds: Search". A base without a format specifier
   * is shown unchanged, a null base is replaced by the name, and with no configuration service the
   * base passes through as is. Any '%' in the base is read as a format specifier.
   */
  @Override
  public void setTitle(CharSequence titleBase) {
    CharSequence title = titleBase;
    if (this.configurationService != null) {
      String configurationName = this.configurationService.getConfigurationName();
      if (title != null) {
        title = String.format(title.toString(), configurationName);
      } else {
        title = configurationName;
      }
    }
    super.setTitle(title);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the configured language after a configuration change; the null check covers a call
    // arriving before the services are set.
    if (configurationService != null)
      LanguageUtil.setLanguage(this, configurationService);
  }

  /**
   * This method may be overwritten by subclasses.
   * It should contain the code to register the eventhandling listeners for all buttons that should do something.
   */
  protected void registerButtonListeners(View mainView) {

  };

  /**
   * Starts the location resolver and shows the GPS position in the given view.
   */
  protected void registerGPSService(View mainView) {
    // Starts resolving first, then binds the position TextView; mainView must contain
    // textViewCurrentPosition.
    gpsLocationService.registerLocationResolver();
    TextView gpsPosition = (TextView) mainView.findViewById(R.id.textViewCurrentPosition);
    gpsLocationService.registerListener(gpsPosition, LocationEvent.GpsPosition);
  }

  /**
   * All Services must be initialized before evaluating the resuming and before the initial calls of
   * updateHeader() are being made. It is assured that all Services are initialized and do not have to be
   * checked for null.
   *
   */
  private void initializeServices() {
    // Each service follows get-or-create: the first activity to run builds and registers it, and
    // later activities reuse that instance. The order matters because each constructor takes
    // services fetched above it.
    this.applicationServices = ServiceProvider.getServiceProvider();
    // Persistence is needed
    this.persistenceService = this.applicationServices.getService(PersistenceService.class);
    if (this.persistenceService == null) {
      persistenceService = new PersistenceServiceImpl(this);
      this.applicationServices.registerService(PersistenceService.class, this.persistenceService);
    }
    // Configuration is needed before connectivity
    this.configurationService =
        this.applicationServices.getService(AnymalLogConfigurationService.class);
    if (this.configurationService == null) {
      this.configurationService = new AnymalLogConfigurationServiceImpl(this);
      this.applicationServices.registerService(AnymalLogConfigurationService.class,
          this.configurationService);
    }
    // Connectivity needed before location service
    this.connectivityService = this.applicationServices.getService(ConnectivityService.class);
    if (this.connectivityService == null) {
      this.connectivityService = new ConnectivityServiceImpl(this, configurationService);
      this.applicationServices.registerService(ConnectivityService.class, this.connectivityService);
    }
    this.gpsLocationService = this.applicationServices.getService(LocationResolverService.class);
    if (this.gpsLocationService == null) {
      this.gpsLocationService = new LocationResolver(this, connectivityService);
      // postInitialize runs only on a freshly built resolver, never on one taken from the
      // provider.
      gpsLocationService.postInitialize();
      this.applicationServices.registerService(LocationResolverService.class,
          this.gpsLocationService);
    }
    // The localization service is registered but not kept in a field; its locale comes from
    // getLanguage, whereas currentLocale uses getConfigurationLanguage.
    LocalizationService localizationService =
        this.applicationServices.getService(LocalizationService.class);
    if (localizationService == null) {
      Locale applicationLocale = new Locale(configurationService.getLanguage());
      LocalizationService newLocalizationService = new LocalizationServiceImpl(applicationLocale);
      this.applicationServices.registerService(LocalizationService.class, newLocalizationService);
    }

    this.backgroundExecutor = this.applicationServices.getService(BackgroundExecutor.class);
    if (this.backgroundExecutor == null) {
      this.backgroundExecutor = new BackgroundExecutor();
      this.applicationServices.registerService(BackgroundExecutor.class, this.backgroundExecutor);
    }

    this.taxonService = this.applicationServices.getService(TaxonService.class);
    if (this.taxonService == null) {
      this.taxonService = new TaxonService(this, this.configurationService);
      this.applicationServices.registerService(TaxonService.class, this.taxonService);
    }

    this.publishingService = this.applicationServices.getService(AutomaticSightingPublisher.class);
    if (this.publishingService == null) {
      this.publishingService = new AutomaticSightingPublisher(this.configurationService,
          this.persistenceService, this.connectivityService);
      this.applicationServices.registerService(AutomaticSightingPublisher.class,
          this.publishingService);
    }

    // Unlike the services above, server communication is built anew for every activity and never
    // registered, using the configured temporary directory and the picture path.
    this.serverCommunication =
        ServerCommunicationFactory.createServerCommunication(this.configurationService,
            this.connectivityService, this.configurationService.getTemporaryDirectory(),
            PictureWorker.getPathToPictures());
  }

  /**
   * Evaluates the response of the last server communication.
   */
  private void handleCommunicationResponse() {
    // Reads the response of the send started in onPrepareDialog; a null response is only logged as
    // an error.
    Communication<?> response = this.serverCommunication.getResponse();

    if (response != null) {
      switch (response.getContentType()) {
      default:
        break;
      }
    } else {
      Log.e(TAG, "Received empty response from communication interface!");
    }
  }

}
