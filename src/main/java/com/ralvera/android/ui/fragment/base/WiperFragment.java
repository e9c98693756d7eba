/*
 * Base for the app's fragments. It gives each subclass an SLF4J logger and logs each overridden
 * lifecycle callback at debug level, always calling the matching Fragment method so behaviour is
 * unchanged. Setup callbacks log after super returns and teardown callbacks log before super runs.
 * As a result, each log line marks a point where the fragment is fully set up or not yet torn
 * down.
 */
package com.ralvera.android.ui.fragment.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperFragment extends Fragment {

	/**
	 * getClass() gives the runtime class, so subclasses log under their own names. Some, such as
	 * CompleteProfileFragment, hide this field with a static logger of their own.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		log.debug("onAttach({})", activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		log.debug("onActivityCreated({})", savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.debug("onActivityResult({}, {}, {})", requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		log.debug("onConfigurationChanged({})", newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate({})", savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.debug("onCreateView({}, {}, {})", inflater, container, savedInstanceState);
		// Returns whatever the base Fragment gives. SyncableListViewFragment overrides this
		// without calling super, so this line is never logged for it.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		log.debug("onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		log.debug("onDestroyView()");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		log.debug("onDetach()");
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		log.debug("onHiddenChanged({})", hidden);
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		log.debug("onInflate({}, {}, {})", activity, attrs, savedInstanceState);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		log.debug("onLowMemory()");
	}

	@Override
	public void onPause() {
		log.debug("onPause()");
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		log.debug("onResume()");
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		log.debug("onSaveInstanceState({})", state);
		super.onSaveInstanceState(state);
	}

	@Override
	public void onStart() {
		super.onStart();
		log.debug("onStart()");
	}

	@Override
	public void onStop() {
		log.debug("onStop()");
		super.onStop();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// The level is logged as the raw int passed in by the framework.
		log.debug("onTrimMemory({})", level);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		log.debug("onViewCreated({}, {})", view, savedInstanceState);
	}

}
