package com.jalnolix.mobiletogether.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Base of all activities: a plain Activity, so the legacy dialog and retained-instance calls stay
 * available, that owns an AppCompatDelegate for the action bar and the night mode.
 */
public class BaseActivity extends Activity {
	private AppCompatDelegate delegate;

	/** Activities that draw without the AppCompat action bar and night mode return false. */
	boolean isNeedsDelegate() {
		return true;
	}

	AppCompatDelegate getDelegate() {
		if (delegate == null)
			delegate = AppCompatDelegate.create(this, null);
		return delegate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (isNeedsDelegate()) {
			getDelegate().installViewFactory();
			getDelegate().onCreate(savedInstanceState);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isNeedsDelegate())
			getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		if (isNeedsDelegate())
			getDelegate().setContentView(layoutResID);
		else
			super.setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		if (isNeedsDelegate())
			getDelegate().setContentView(view);
		else
			super.setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (isNeedsDelegate())
			getDelegate().setContentView(view, params);
		else
			super.setContentView(view, params);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return isNeedsDelegate() ? getDelegate().getMenuInflater() : super.getMenuInflater();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (isNeedsDelegate())
			getDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (isNeedsDelegate())
			getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (isNeedsDelegate())
			getDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isNeedsDelegate())
			getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isNeedsDelegate())
			getDelegate().onDestroy();
	}

	@Override
	public void invalidateOptionsMenu() {
		if (isNeedsDelegate())
			getDelegate().invalidateOptionsMenu();
		else
			super.invalidateOptionsMenu();
	}
}
