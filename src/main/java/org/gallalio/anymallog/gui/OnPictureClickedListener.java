package org.gallalio.anymallog.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.data.PictureInformation;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.adapter.SpeciesImageCache;
import org.gallalio.anymallog.util.DeviceUtil;

/**
 * OnPictureClickedListener that starts displaying a picture in a modal dialog 
 * whenever the dialog-component is clicked.
 */
public class OnPictureClickedListener implements View.OnClickListener
{
    /** Context of usage. */
    private Context context = null;
    /** SpeciesInformation object to display. */
    private SpeciesInformation displayInformation = null;
    /** SpeciesImageCache for retrieving images. */
    private SpeciesImageCache imageCache = null;
    /** Inflater object. */
    private LayoutInflater inflater = null;
    
    /** Identifier of Wikipedia picture sources. */
    private static final String WIKIPEDIA_IDENTIFIER = "wikipedia";
    /** Identifier of Wikispecies picture sources. */
    private static final String WIKISPECIES_IDENTIFIER = "species.wikimedia.org";
    /** Default name for picture link. */
    private static final String GALLALIO_READABLE_NAME = "gallalio.org";
    /** Name for Wikipedia picture link. */
    private static final String WIKIPEDIA_READABLE_NAME = "Wikipedia";
    /** Name for Wikispecies picture link. */
    private static final String WIKISPECIES_READABLE_NAME = "Wikispecies";
    /** Simple HTML link format. */
    private static final String SIMPLE_HTML_LINK_FORMAT = "<a href='%s'>%s</a>";
    
    
    /**
     * Creates the OnPictureClickedListener by assigning certain values.
     * Each created OnPictureClickedListener will be bound to the supplied
     * SpeciesInformation-object.
     * 
     * @param context the context of usage
     * @param displayInformation the SpeciesInformation to display
     * @param imageCache the imageCache to retrieve images from
     * 
     * @see  SpeciesInformation
     * @see  Context
     */
    public OnPictureClickedListener(final Context context, 
            final SpeciesInformation displayInformation,
            final SpeciesImageCache imageCache)
    {

        this.context = context;
        this.displayInformation = displayInformation;
        this.imageCache = imageCache;
        // The inflater is created once and reused for every click, so it stays bound to the
        // construction context.
        this.inflater = LayoutInflater.from(this.context);
    }
    
    
    /**
     * Updates the OnPictureClickedListener with the new SpeciesInformation-object.
     * This method does not update displayed SpeciesInformation that has already been
     * bound to a dialog.
     * 
     * @param newInfo the new SpeciesInformation object
     * 
     * @see  SpeciesInformation
     */
    public void update(final SpeciesInformation newInfo)
    {
        // Only the reference is replaced. The next click shows the new species, while a dialog
        // already on screen keeps its old views and content.
        this.displayInformation = newInfo;
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View currentView)
    {
        // A fresh layout is inflated on every click so each dialog owns its own view tree. Passing
        // a null parent means no parent layout parameters are applied.
        final View mainLayout = this.inflater.inflate(R.layout.speciespictureview, 
                null);
        final ImageView imageView = (ImageView) mainLayout.findViewById(R.id.imageViewSpeciesPicture);
        final PictureInformation pictureInfo = this.displayInformation.getPictureInformation();
            
        // Without picture information the author, license and source fields keep the layout's
        // defaults, but the image is still shown.
        if (pictureInfo != null)
        {
            String link = null;
            String totalName = null;
            final TextView authorName = (TextView) mainLayout.findViewById(R.id.textViewAuthorName);
            final TextView licenseName = (TextView) mainLayout.findViewById(R.id.textViewLicenseName);
            final TextView pictureSource = (TextView) mainLayout.findViewById(R.id.textViewPictureLink);
            
            link = pictureInfo.getAuthorLink();
            totalName = pictureInfo.getAuthor();
            // A link is only built when both the URL and the display text exist. Otherwise the
            // field shows the "unknown" string.
            if (link != null && totalName != null)
            {
                authorName.setText(Html.fromHtml(
                        String.format(SIMPLE_HTML_LINK_FORMAT,
                                link,
                                totalName)));
                // Html.fromHtml alone renders the link but does not make it clickable; the
                // movement method routes taps to the URL.
                authorName.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
            {
                authorName.setText(R.string.unknown);
            }
            
            link = pictureInfo.getLicenseLink();
            totalName = pictureInfo.getLicense();
            if (link != null && totalName != null)
            {
                if (!link.startsWith("http://") && !link.startsWith("https://"))
                {
                    link = "http://" + link;
                }
                licenseName.setText(Html.fromHtml(
                        String.format(SIMPLE_HTML_LINK_FORMAT, 
                                link,
                                totalName)));
                licenseName.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
            {
                licenseName.setText(R.string.unknown);
            }
            
            link = pictureInfo.getSource();
            if (link != null)
            {
                // The URL is lowercased only for matching; the original link is what gets
                // displayed. Wikipedia is tested first, so a URL containing both identifiers is
                // labelled Wikipedia. Any other source is labelled gallalio.org.
                String pictureSourceUrlLowercase = link.toLowerCase();
                
                String pictureSourceReadableName = GALLALIO_READABLE_NAME;
                if (pictureSourceUrlLowercase.contains(WIKIPEDIA_IDENTIFIER))
                {
                    pictureSourceReadableName = WIKIPEDIA_READABLE_NAME;
                } 
                else if (pictureSourceUrlLowercase.contains(WIKISPECIES_IDENTIFIER))
                {
                    pictureSourceReadableName = WIKISPECIES_READABLE_NAME;
                }
                
                pictureSource.setText(Html.fromHtml(String.format(
                        SIMPLE_HTML_LINK_FORMAT,
                        link,
                        pictureSourceReadableName)));
                pictureSource.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
            {
                pictureSource.setText(R.string.unknown);
            }
        }
        
        // display image
        final int maximumSize = DeviceUtil.getLargePictureSize(this.context);
        final BitmapDrawable drawable = this.imageCache.getImage(this.displayInformation,
                maximumSize);
        
        // make image fit on screen
        final double scaleX = (double) maximumSize / ((double) drawable.getMinimumWidth());
        final double scaleY = (double) maximumSize / ((double) drawable.getMinimumHeight());
        final double scale = Math.min(scaleX, scaleY);
        final int scaledWidth = (int) (scale * ((double) drawable.getMinimumWidth()));
        final int scaledHeight = (int) (scale * ((double) drawable.getMinimumHeight()));
        imageView.setMinimumWidth(scaledWidth);
        imageView.setMinimumHeight(scaledHeight);
        imageView.setImageDrawable(drawable);
        
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context);
        dialogBuilder.setTitle(this.displayInformation.getDisplayedName());
        dialogBuilder.setView(mainLayout);
        // A null listener means OK only dismisses the dialog. Being cancelable also lets back or
        // an outside tap close it.
        dialogBuilder.setPositiveButton(
                this.context.getString(R.string.ok),
                null)
                .setCancelable(true);
        
        dialogBuilder.create().show();
    }
}
