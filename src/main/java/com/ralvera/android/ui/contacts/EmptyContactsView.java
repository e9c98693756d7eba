/*
 * Empty-state panel for the contacts list with an icon, a header, an HTML hint and an invite link.
 * The hint is stored first and rendered once the text view exists, with this view as the image
 * getter so inline images match the text's line height. A click on the invite link notifies every
 * registered InviteListener.
 */
package com.ralvera.android.ui.contacts;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.ResourceImageGetter;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class EmptyContactsView extends LinearLayout implements Html.ImageGetter
{
    protected View icon;

    protected ViewGroup header;

    protected TextView text;

    protected TextView inviteFriends;

    /**
     * A copy-on-write set: a listener added twice is kept once, and one added during notification
     * is not called in that pass.
     */
    final Set<InviteListener> listeners = new CopyOnWriteArraySet<>();
    private String hintText;
    private final Html.ImageGetter imageGetter;

    public EmptyContactsView(Context context)
    {
        super(context);

        this.imageGetter = new ResourceImageGetter(context);
        // At construction the child views are not yet bound, so this only stores the hint for
        // refreshHint to render.
        setHintText(R.string.no_contacts);
    }

    public EmptyContactsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.imageGetter = new ResourceImageGetter(context);
        setHintText(R.string.no_contacts);
    }

    public final void addListener(InviteListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public Drawable getDrawable(String source)
    {
        Drawable drawable = imageGetter.getDrawable(source);

        // The delegate's drawable is resized to a square one line high, so a line height of 42
        // gives bounds 0, 0, 42, 42.
        int lineHeight = text.getLineHeight();
        drawable.setBounds(0, 0, lineHeight, lineHeight);

        return drawable;
    }

    public final void setHintText(int stringId)
    {
        setHintText(getContext().getString(stringId));
    }

    public final void setHintText(String text)
    {
        this.hintText = text;
        // Before binding only the stored hint changes; afterwards the text is rendered at once.
        if (this.text != null)
        {
            this.text.setText(Html.fromHtml(this.hintText, this, null));
        }
    }

    public void setIconVisible(boolean visible)
    {
        ViewUtils.setVisibleOrGone(icon, visible);
    }

    public void setInviteLinkVisible(boolean visible)
    {
        // The header and the invite link are shown in turn: true shows the link and hides the
        // header.
        ViewUtils.setVisibleOrGone(header, !visible);
        ViewUtils.setVisibleOrGone(inviteFriends, visible);
    }

    protected final void refreshHint()
    {
        text.setText(Html.fromHtml(hintText, this, null));

        // OR keeps the existing paint flags while adding the underline.
        inviteFriends.setPaintFlags(inviteFriends.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        inviteFriends.invalidate();
    }

    final void inviteFriendsClick()
    {
        for (InviteListener listener : listeners)
        {
            listener.onInviteClick();
        }
    }

    //~ Inner Classes ================================================================================

    public static interface InviteListener
    {
        void onInviteClick();
    }
}
