/*
 * Shows an empty-messages screen made of a hint text and a list of invite options under one sticky
 * header, and opens an invite flow when an option is tapped. The hint is HTML, and this class
 * serves as its image getter, so inline images are scaled to the text's line height. The textView
 * and tellAFriendView fields must be assigned before init() runs. EmptyMessagesView_ assigns them
 * in its onViewChanged and then calls init(), and create() builds through that subclass for this
 * reason.
 */
package com.ralvera.android.ui.widget;

import com.ralvera.android.ui.util.view.CategoryHeaderView;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.ui.activity.InviteActivity;
import com.ralvera.android.ui.fragment.ContactsFragment;
import com.ralvera.android.utils.html.ResourcesImageGetter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class EmptyMessagesView extends LinearLayout implements Html.ImageGetter, AdapterView.OnItemClickListener {
	/**
	 * The padding values below are in dp and are converted to pixels with the screen density in
	 * tuneTellAFriendList.
	 */
	private static final int	PADDING_HEADER_LR			= 10;
	private static final int	PADDING_HEADER_BOTTOM		= 70;

	/**
	 * Loads the drawable for each image source; getDrawable in this class wraps it to set the
	 * drawable's size.
	 */
	private final Html.ImageGetter	imageGetter;

	protected StickyListHeadersListView	tellAFriendView;
	protected TextView					textView;

	public EmptyMessagesView(Context context) {
		super(context);
		this.imageGetter = new ResourcesImageGetter(context);
	}

	public EmptyMessagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.imageGetter = new ResourcesImageGetter(context);
	}

	protected void init() {
		final String hint = this.getContext().getString(R.string.messages_hint);
		textView.setText(Html.fromHtml(hint, this, null));

		this.tuneTellAFriendList();
	}

	@Override
	public Drawable getDrawable(String source) {
		// Each image is bounded to a square one text line high. With a 40px line height, bounds
		// are (0, 0, 40, 40). The size comes from textView, so textView must already be assigned,
		// including when the list header's HTML is parsed.
		final Drawable image = this.imageGetter.getDrawable(source);
		final int textLineSize = textView.getLineHeight();
		image.setBounds(0, 0, textLineSize, textLineSize);
		return image;
	}

	private void tuneTellAFriendList() {
		final Context context = this.getContext();

		final float density = context.getResources().getDisplayMetrics().density;

		final TextView header = new TextView(context);
		// The header parses the same hint string with this class as image getter, so its images
		// take textView's line height, not the header's 22dip size.
		header.setText(Html.fromHtml(context.getString(R.string.messages_hint), this, null));
		header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		// dp to px
		final int pLRpx = (int) (PADDING_HEADER_LR * density + 0.5f);
		header.setPadding(pLRpx, 0, pLRpx,
				(int) (PADDING_HEADER_BOTTOM * density + 0.5f));

		// Passing false makes the header non-selectable, and it shifts every adapter row down by
		// one list position.
		tellAFriendView.addHeaderView(header, null, false);

		tellAFriendView.setAdapter(new TellAFriendAdapter(context));
		tellAFriendView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Removes the header offset so positions match adapter indices. With one header, tapping
		// list position 1 gives index 0, the email invite. The header itself maps to -1, and any
		// index other than 0 to 2 matches no case and does nothing.
		final int adapterItemsPosition = position - tellAFriendView.getHeaderViewsCount();
		switch (adapterItemsPosition) {
			case 0:
				// The cast requires the view's context to be an Activity, or it throws
				// ClassCastException. Cases 0 to 2 are tied to the order of the invite string
				// array.
				InviteActivity.show((Activity) getContext(), MixPanel.Event.InvitationSource.INVITE_FRIENDS_MESSAGES,
						ContactsFragment.ViewType.INVITE_EMAIL);
				break;
			case 1:
				InviteActivity.show((Activity) getContext(), MixPanel.Event.InvitationSource.INVITE_FRIENDS_MESSAGES,
						ContactsFragment.ViewType.INVITE_SMS);
				break;
			case 2:
				Wiper.sendInviteSocial(getContext());
				break;
		}
	}

	/**
	 * Shows the invite string array as simple one-line rows and puts every row under a single
	 * sticky header.
	 */
	private static class TellAFriendAdapter
			extends ArrayAdapter<String>
			implements StickyListHeadersAdapter {
		public TellAFriendAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1,
					context.getResources().getStringArray(R.array.invite));
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Reuses the recycled header view when one is given, and creates a
				// CategoryHeaderView only when there is none. bindHeaderView casts to that type.
				convertView = CategoryHeaderView.create(parent.getContext());
			}
			bindHeaderView(convertView);
			return convertView;
		}

		protected void bindHeaderView(View convertView) {
			CategoryHeaderView headerView = (CategoryHeaderView) convertView;
			headerView.setText(this.getContext().getText(R.string.invite_friends_to_wiper));
		}

		@Override
		public long getHeaderId(int position) {
			// Every row returns the same id, so the whole list forms one section with one header.
			return 1;
		}
	}

	public static EmptyMessagesView create(Context context) {
		return EmptyMessagesView_.build(context);
	}

}
