package com.evtedor.tamilsongs;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// setStatusBarColor exists only from API 21, and the color only takes effect once
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ThemeAttributes.resolveColor(this, R.attr.colorPrimaryDark));
		}

		// Must run before any findViewById below, or every lookup returns null.
		setContentView(R.layout.about_layout);

		toolbar = findViewById(R.id.toolbar);
		// A missing toolbar is only logged; the action bar setup that follows has its own null
		// check.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		else {
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayUseLogoEnabled(false);

			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// The app name fills the placeholder in the title format string.
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		final TextView appVersion = findViewById(R.id.app_version);
		if (appVersion != null) {
			// fromHtml renders any markup in the format string as styled text instead of showing
			// raw tags.
			appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getVersionName(this))));
		}
		
		final TextView developer = findViewById(R.id.app_developer);
		if (developer != null) {
			developer.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
			// Set explicitly, so the view is shown whatever visibility the layout declares.
			developer.setVisibility(View.VISIBLE);
		}
		
		final TextView buildVersion = findViewById(R.id.build_version);
		if (buildVersion != null) {
			buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
		}

		final TextView copyright = findViewById(R.id.copyright);
		if (copyright != null) {
			copyright.setText(getString(R.string.about_dialog_copyright, "2019"));
		}

		final View notice = findViewById(R.id.analytics_notice);
		if (notice != null) {
			// GONE rather than INVISIBLE, so a hidden notice leaves no empty gap.
			notice.setVisibility(ConsentManager.isTrackingAvailable() ? View.VISIBLE : View.GONE);
		}

		final View separator = findViewById(R.id.about_separator);
		if (separator != null) {
			separator.setVisibility(View.VISIBLE);
		}

		final View aboutAndromo = findViewById(R.id.about_andromo);
		if (aboutAndromo != null) {
			aboutAndromo.setVisibility(View.GONE);
		}

		final View logo = findViewById(R.id.andromo_logo);
		if (logo != null) {
			logo.setVisibility(View.GONE);
		}

		final View banner = findViewById(R.id.andromo_banner);
		if (banner != null) {
			banner.setVisibility(View.GONE);
		}

		final TextView customText = findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// This id is the up arrow enabled in onCreate, and finishing returns to the previous
			// screen; super still runs afterwards.
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		new StringBuilder("About ").append(getString(R.string.app_name));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
