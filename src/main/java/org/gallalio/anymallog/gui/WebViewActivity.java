package org.gallalio.anymallog.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.soltevo.gui.FadeOutAnimationListener;
import de.soltevo.gui.WebViewActivityBase;
import de.soltevo.services.ServiceProvider;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.config.AnymalLogConfigurationServiceImpl;
import org.gallalio.anymallog.util.LanguageUtil;

/**
 * This activity displays a web view with a back button. 
 */
public class WebViewActivity extends WebViewActivityBase {
	private static final String TAG = WebViewActivity.class.getName();
	// reference to the configuration helper
	protected AnymalLogConfigurationService configurationService = null;
	// custom animation to show menu
	private Animation menuFadeInBottom 	= null;
	// custom animation to hide menu
	private Animation menuFadeOutBottom 	= null;
	// container holding the menu buttons
	private View buttonLayoutBottom 		= null;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// initialize the configration service
		initializeServices();
		// The language is set before super.onCreate, so the base class builds its views with the
		// configured locale.
		LanguageUtil.setLanguage(this, configurationService);
		// layout used by the base class
		this.webViewLayout = R.layout.webviewwithbackbuttonlayout;
		menuFadeInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		menuFadeOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		super.onCreate(savedInstanceState);

		// Views exist only after super.onCreate, so lookups come after it.
		registerButtons();
		buttonLayoutBottom = findViewById(R.id.buttonLayoutBottom);
		// The fade-out branch of toggleMenu never changes visibility itself; the layout is handed
		// to this listener for the end of that animation.
		menuFadeOutBottom.setAnimationListener(new FadeOutAnimationListener(buttonLayoutBottom));

		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// toggle the bottom menu when the hardware menu button is used
		toggleMenu(false);
		// never show the hardware menu button
		return false;
	}

	
	/**
	 * Initialize the required services for this activity. 
	 */
	private void initializeServices() {
		// get basic AnymalLogConfigurationService
		ServiceProvider serviceProvider = ServiceProvider.getServiceProvider();
		configurationService = serviceProvider.getService(AnymalLogConfigurationService.class);
		// An already registered service is reused; otherwise one is created and registered so
		// later lookups share it.
		if(configurationService == null) {
			configurationService = new AnymalLogConfigurationServiceImpl(this);
			serviceProvider.registerService(AnymalLogConfigurationService.class, configurationService);
		}
		
	}
	
	/**
	 * Register all buttons available in the UI.
	 */
	private void registerButtons() {
		// back button
		View layout = findViewById(R.id.linearLayoutBackButton);
		layout.setOnClickListener(new View.OnClickListener() {
			/*
			 * (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				// Leaving via the back button reports RESULT_CANCELED with no data.
				setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
		});

	}
	

	/**
	 * Toggle menu bar (fade it in fade it out).
	 * @param closeOnly if this is true, we close only, if the menu is visible. In that case, we also
	 * consume the event, except that the menu is already invisible. 
	 */
	private boolean toggleMenu(boolean closeOnly) {

		boolean consumed = false;
		// Only GONE counts as closed; a visible menu is animated out.
		if(buttonLayoutBottom.getVisibility() == View.GONE) {
			// the menu is closed. If we just closeOnly the menu then we return.
			if(closeOnly == true) {
				// Returns false so the caller does not consume the event when there was nothing to
				// close.
				return consumed;
			}
			// otherwise open the menu
			buttonLayoutBottom.startAnimation(menuFadeInBottom);
			buttonLayoutBottom.setVisibility(View.VISIBLE);
		} else {
			buttonLayoutBottom.startAnimation(menuFadeOutBottom);
		}
		
		consumed = true;
		return consumed;
	}
}
