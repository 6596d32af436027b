/*
 * Shows the advanced search screen on top of the dual-adapter search behaviour. It sets its
 * layout, enables activity changes in the search helper, builds local and online title variants
 * from string resources and starts with the local one. On resume it takes a search string handed
 * over under ActivityBase.KEY_SEARCHPARAMETER and puts it into the search field. It also supplies
 * its own load-progress dialog and select-all, deselect-all and add-to-current-list buttons.
 */
package org.gallalio.anymallog.gui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;

import org.gallalio.anymallog.GallalioApplication;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.gui.dialog.CustomProgressDialog;

public class AdvancedSearchActivity extends
        DualAdapterSearchActivity {

  private static final String TAG = AdvancedSearchActivity.class.getName();

  private String titleOnline = null;
  private String titleLocal = null; 

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The layout is set before super.onCreate, and registerButtons runs after it, so findViewById
    // finds the buttons of this layout.
    super.setContentView(R.layout.advancedsearch_layout);
    super.onCreate(savedInstanceState);
    this.searchHelper.changeActivitySupported = true;
    String titleBase = this.getString(R.string.advancedSearch); 
    // Both titles are built once from the same base text plus a different suffix, and the local
    // variant is shown first.
    titleLocal = titleBase  + this.getString(R.string.titleAppendixLocalSearch);
    titleOnline = titleBase + this.getString(R.string.titleAppendixOnlineSearch);
    super.setTitle(titleLocal);
    registerButtons();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Fill field with transienapplicationinfo:
    String newSearchString = GallalioApplication.TransienApplicationInfo.remove(ActivityBase.KEY_SEARCHPARAMETER);
    if(newSearchString != null) {
      MultiAutoCompleteTextView textView = (MultiAutoCompleteTextView)findViewById(R.id.multiAutoCompleteTextViewSearchPattern);
      textView.getText().clear();
      textView.getText().append(newSearchString);
      searchHelper.requestFocusForList();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog progressDialog = null;
    // progress while loading from the server
    if(id == ID_PROGRESS_DIALOG) {
      setRequestedOrientation(getResources().getInteger(R.integer.orientation));
      this.progressDialog = new CustomProgressDialog(this, false, R.string.loadingFromServer);
      progressDialog = this.progressDialog;
    } else {
      // Any id other than the load-progress dialog is delegated to the superclass.
      progressDialog = super.onCreateDialog(id);
    }
    return progressDialog;
  }

  /** Registers listeners on all buttons used in this activity */
  @Override
  protected void registerButtons() {
    super.registerButtons();
    Button selectAll = (Button) findViewById(R.id.buttonSelectAll);
    selectAll.setOnClickListener(new Button.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
          // Select-all and deselect-all act on whichever adapter is current, so they change only
          // the list on screen.
          getCurrentAdapter().checkAll(true);
        }
    });
    Button deselectAll = (Button) findViewById(R.id.buttonDeselectAll);
    deselectAll.setOnClickListener(new Button.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
          getCurrentAdapter().checkAll(false);
        }
    });
    final Button buttonAddToCurrentList = (Button) findViewById(R.id.buttonAddToCurrentList);
    buttonAddToCurrentList.setOnClickListener(new Button.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
          searchHelper.updateListWithSelection();
        }
    });
  }
}
