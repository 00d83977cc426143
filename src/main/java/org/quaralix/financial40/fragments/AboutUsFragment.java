/*
 * Shows the about page by fetching the first Fin40AboutUs record from the data source once and
 * keeping it in a field. The record is drawn into layoutRoot as an image overlay, the main image,
 * the credit union logo and text, and a second logo. findData reuses a record it already holds and
 * fetches only when it has none.
 */
package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.TextView;

import org.quaralix.financial40.R;
import org.quaralix.financial40.models.Fin40AboutUs;
import org.quaralix.financial40.views.widgets.ImageOverlay;

public class AboutUsFragment extends Fin40Fragment {

    private Fin40AboutUs aboutUs;

    @Override
    protected void findData() {
        if (aboutUs != null) drawAbout();
        else makeDataSourceRequest(new DataSourceRequest() {
            @Override
            public void doRequest() {
                // Only the first element is read, so the list must hold at least one entry.
                aboutUs = getDataSource(Fin40AboutUs.class).get(0);
            }

            @Override
            public void afterRequest() {
                if(aboutUs != null) drawAbout();
            }
        });
    }

    private void drawAbout(){
        // Clearing first lets drawAbout run again without stacking a second copy of the layout.
        layoutRoot.removeAllViews();
        getLayoutInflater().inflate(R.layout.fragment_aboutus, layoutRoot, true);

        //draw overlay component
        ImageOverlay overlay = (ImageOverlay)layoutRoot.findViewById(R.id.aboutus_overlay);
        overlay.setTitleText(aboutUs.pageTitle);
        setImage(overlay.imageView, aboutUs.mediaUrl());

        //draw main article image
        setImageOrHide((ImageView) layoutRoot.findViewById(R.id.aboutus_image), aboutUs.mediaUrl());

        //draw cu logo and text
        setImage((ImageView) layoutRoot.findViewById(R.id.cu_logo), getString(R.string.logo_cu));
        ((TextView)layoutRoot.findViewById(R.id.aboutus_aboutcu)).setText(aboutUs.aboutCU);

        //draw ncua logo
        setImageOrHide((ImageView) layoutRoot.findViewById(R.id.aboutus_ncua), getString(R.string.logo_ncua));
    }

    @Override
    protected void restoreInstanceState(@Nullable Bundle savedInstanceState) {
        //no variables
    }

    @Override
    public String getMenuTitle() {
        return "About Us";
    }
}
