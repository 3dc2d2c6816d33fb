package com.brilara.sleeptuning;

/** The research portal (WebPageLoadListener kind 3, ProgressWebViewClient kind 2). */
public class ResearchActivity extends PortalActivity {

    public ResearchActivity() {
        super(3, 2, "https://www.portal.example/research");
    }
}
