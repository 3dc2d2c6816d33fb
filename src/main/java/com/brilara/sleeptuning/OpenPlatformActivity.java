package com.brilara.sleeptuning;

/** The open-platform portal (WebPageLoadListener kind 1, ProgressWebViewClient kind 1). */
public class OpenPlatformActivity extends PortalActivity {

    public OpenPlatformActivity() {
        super(1, 1, "https://www.portal.example/open-platform");
    }
}
