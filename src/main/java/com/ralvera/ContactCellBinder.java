/*
 * Binds a contact to a ContactView for the group member list. It colours the part of the name that
 * matches the adapter's current filter with the cell's accent colour, then sets the name and an
 * optional avatar.
 */
package com.ralvera;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.groups.view.ContactView;

public final class ContactCellBinder extends ContactItemBinder
{
    private final AddressBook selectionTracker = WiperApplication.getInstance().addressBook;
    private final FilterableAdapter owner;

    public ContactCellBinder(GroupMemberListAdapter owner)
	{
		super(owner);

		this.owner = owner;
	}

	@Override
	public View createView(Context context)
	{
		return ContactView.create(context);
	}

	@Override
	public void bindView(View view, Object o, boolean selected)
	{
		ContactView cell = (ContactView) view;
		Contact contact = (Contact) o;

		selectionTracker.findByRecord(contact);

		// With no filter active the constraint is the empty string.
		CharSequence constraint = owner.getFilterConstraint().or("");
		String chatName = StringUtils2.nullToEmpty(contact.getName());

		// Highlight the part of the name that matches the filter
		TextView nameView = cell.nameView;
		int highlightColor = cell.accentColor;
		SpannableString text = new SpannableString(chatName);
		// A negative index means no match, so the name is shown with no colour.
		int start = StringUtils2.indexOf(chatName, constraint);
		if (start >= 0)
		{
			// The span runs from the match start for the length of the constraint; a constraint
			// "ar" found at index 1 colours characters 1 to 3.
			text.setSpan(new ForegroundColorSpan(highlightColor), start, constraint.length() + start, 0);
		}
		nameView.setText(text);

		// A null avatar id becomes an absent Optional.
		cell.bindNameAndImage(chatName, Optional.fromNullable(contact.getAvatarId()));
	}

}
