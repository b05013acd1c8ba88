/*
 * Stand-in for the ad SDK, which cannot be had here: just the constructor and loadAd() that
 * MainActivity calls. It shows no ad and only logs the call.
 */
package com.eqdekmkrkblmywap;

import android.app.Activity;
import android.util.Log;

public class AdController {

	private final String sectionId;

	public AdController(Activity activity, String sectionId) {
		this.sectionId = sectionId;
	}

	public void loadAd() {
		Log.i("AdController", "Stand-in: no ad shown for section " + sectionId);
	}
}
