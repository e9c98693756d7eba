/*
 * Generated subclass that inflates the invite row layout into itself and fills the parent's view
 * fields. Each instance owns a ViewInjector: it registers with that injector on construction, and
 * once inflation has run, the injector calls back onViewChanged to look up each child by id.
 */
package com.ralvera.android.ui.contacts.invite;

import android.content.Context;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class AddressBookInviteView_ extends AddressBookInviteView implements ViewFinder, InjectionTarget {

	/**
	 * Guards against inflating twice when onFinishInflate is called by both build and the
	 * framework.
	 */
	private boolean inflated = false;
	private final ViewInjector viewInjector = new ViewInjector();

	public AddressBookInviteView_(Context context) {
		super(context);
		// The static registration goes to whichever notifier is current, so this view's own
		// injector is swapped in for the call and the previous notifier is then restored.
		ViewInjector original = ViewInjector.replaceNotifier(viewInjector);
	    ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
	    ViewInjector.replaceNotifier(original);
	  }

	public static AddressBookInviteView build(Context context) {
		AddressBookInviteView_ view = new AddressBookInviteView_(context);
	    view.onFinishInflate();
	    return view;
	}
	
	@Override
	public final void onViewChanged(ViewFinder finder) {
	    nameView = (TextView) finder.findViewById(R.id.name);
	    avatarView = (ImageView) finder.findViewById(R.id.contact_image);
	    subtitle = (TextView) finder.findViewById(R.id.contact);
	    checkBox = (CheckedTextView) finder.findViewById(R.id.checkbox);
	}
	
	@Override
	public final void onFinishInflate() {
		// Only the first call inflates and binds; the super call still runs on every pass.
		if (!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.view_addressbook_invite, this);
	    	viewInjector.notifyViewChanged((ViewFinder) this);
	    }
	    super.onFinishInflate();
	}

}
