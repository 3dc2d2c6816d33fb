package com.brilara.sleeptuning;

import android.view.View;

/** The partner portal "Nexus" (WebPageLoadListener kind 0, ProgressWebViewClient kind 0). */
public class NexusActivity extends PortalActivity {

    public NexusActivity() {
        super(0, 0, "https://www.portal.example/nexus");
    }

    /** ActionClickListener case 10 closes this portal. */
    @Override
    protected View.OnClickListener backListener() {
        return new ActionClickListener(this, 10);
    }
}
