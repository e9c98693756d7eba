/*
 * Feeds a sticky-header list with a person's contact entries, showing one ContactEmailView row per
 * entry and a CategoryProfileHeaderView header above each group. The entries live in a private
 * copy that getCount, getItem, getView and getHeaderView all read, and setValues replaces that
 * copy and notifies the list. Header ids come from each entry type's label, so neighbouring
 * entries of one type share a header. The header text is picked from four uppercased strings that
 * the constructor loads once.
 */
package com.ralvera.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ralvera.android.R;
import com.ralvera.android.ui.fragment.ContactFragment.ContactItem;
import com.ralvera.android.ui.fragment.ContactFragment.Type;
import com.ralvera.android.ui.util.view.CategoryHeaderView;
import com.ralvera.android.ui.widget.CategoryProfileHeaderView;
import com.ralvera.android.ui.widget.ContactEmailView;
import com.ralvera.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactInfoAdapter extends ArrayAdapter<ContactItem> implements StickyListHeadersAdapter {
    /**
     * Horizontal padding in density-independent units, used for both rows and headers after it is
     * scaled by screenScale.
     */
    public static final int ITEMS_PADDING_LR = 15;
    private final float screenScale;
    /**
     * Copied in the constructor and in setValues, so later changes to the caller's list do not
     * reach the adapter. getCount and getItem read this copy instead of the list handed to
     * ArrayAdapter.
     */
    private List<ContactItem> values;

    private final String groupEmails;
    private final String groupPhones;
    private final String groupSocial;
    private final String groupNetworks;
    /**
     * Chooses the FACEBOOK header: the connected-networks title when true, the social-networks
     * title otherwise.
     */
    private final boolean myProfile;

    public ContactInfoAdapter(Context context, List<ContactItem> values, boolean myProfile) {
        super(context, R.layout.view_contact_email, values);
        this.myProfile = myProfile;
        this.values = new ArrayList<ContactItem>(values);
        screenScale = context.getResources().getDisplayMetrics().density;

        groupEmails = getHeaderStringById(context, R.string.contact_info_email);
        groupPhones = getHeaderStringById(context, R.string.contact_info_phone);
        groupSocial = getHeaderStringById(context, R.string.contact_info_social_networks);
        groupNetworks = getHeaderStringById(context, R.string.contact_info_connected_networks);
    }

    /**
     * Uppercases with Locale.US so the header text does not follow the casing rules of the device
     * locale.
     */
    private static String getHeaderStringById(Context context, int stringId) {
        return context.getResources().getString( stringId ).toUpperCase(Locale.US);
    }

    public void setValues(List<ContactItem> values) {
        this.values = new ArrayList<ContactItem>(values);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public ContactItem getItem(int position) {
        return values.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactEmailView contactEmailView;

        if (convertView == null) {
            contactEmailView = ContactEmailView.create(parent.getContext());
        } else {
            contactEmailView = (ContactEmailView) convertView;
        }

        ContactItem item = values.get(position);
        if (StringUtils.isNotBlank(item.getValue())) {
            // Phone numbers go through PhoneNumberHelper.wrapLtr and other entry types are bound
            // as stored. A blank value skips binding entirely.
            String formattedValue = item.getType() == Type.PHONE ? PhoneNumberHelper.wrapLtr(item.getValue()) : item.getValue();
            contactEmailView.bind(formattedValue, item.isWiper(), item.isUpdate());
        }

        // Converts dp to pixels and rounds to the nearest pixel. At density 2.0, 15 * 2.0 + 0.5 =
        // 30.5 truncates to 30; at density 1.5, 22.5 + 0.5 = 23.
        int padding = (int) (ITEMS_PADDING_LR * screenScale + 0.5f);
        contactEmailView.setPadding(padding, 0, padding, 0);

        return contactEmailView;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        CategoryHeaderView headerView = getHeaderView(view, viewGroup);

        ContactItem item = values.get(position);
        headerView.setText(getHeaderString(item.getType()));

        int padding = (int) (ITEMS_PADDING_LR * screenScale + 0.5f);
        headerView.setPadding(padding, 0, padding, 0);

        return headerView;
    }

    /**
     * Types other than PHONE, EMAIL and FACEBOOK get an empty header title.
     */
    private String getHeaderString(Type type) {
        String value;
        switch (type) {
            case PHONE:
                value = groupPhones;
                break;
            case EMAIL:
                value = groupEmails;
                break;
            case FACEBOOK:
                value = myProfile ? groupNetworks : groupSocial;
                break;
            default:
                value = "";
        }

        return value;
    }

    /**
     * Reuses a recycled header view when one is given, casting it to CategoryProfileHeaderView;
     * otherwise it creates a new one.
     */
    protected CategoryHeaderView getHeaderView(View view, ViewGroup viewGroup) {
        CategoryHeaderView headerView;
        if (view == null) {
            headerView = CategoryProfileHeaderView.create(viewGroup.getContext());
        } else {
            headerView = (CategoryProfileHeaderView) view;
        }
        return headerView;
    }

    @Override
    public long getHeaderId(int position) {
        // Entries whose types share a label get the same id, and the sticky list puts neighbouring
        // positions with equal ids under one header.
        return values.get(position).getType().getLabel();
    }
}
