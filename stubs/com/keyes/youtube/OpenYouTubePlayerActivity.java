// Stand-in for the keyes YouTube player activity (a player of an outside service, not served): it
// can't play here, so it answers at once with result code -2 and the video id ("vid") of its
// ytv://<id> data, which the caller opens elsewhere.
package com.keyes.youtube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OpenYouTubePlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(-2, new Intent().putExtra("vid", getIntent().getData().getHost()));
		finish();
	}
}
