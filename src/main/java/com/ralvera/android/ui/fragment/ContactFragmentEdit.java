/*
 * Provides the profile edit screen: a header with name and status fields sits above a list of
 * contact rows, which holds an email row when the email is not blank and always a phone row.
 * Tapping the name opens a dialog whose OK button shows the new name at once and sends it through
 * changeName, putting the old text back if that fails. Tapping the status opens
 * CustomStatusActivity, and updateCurrentUser later refreshes the status text. Tapping the phone
 * row starts PhoneNumberEditActivity_ for a result; onActivityResult passes the returned number to
 * changePhone and marks the row as updating until the future settles. The inherited fields list,
 * adapter, currentUser and screenScale are shared by every step.
 */
package com.ralvera.android.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.contacts.profile.CustomStatusActivity;
import com.ralvera.android.ui.activity.PhoneNumberEditActivity_;
import com.ralvera.android.ui.adapter.ContactInfoAdapter;
import com.ralvera.android.utils.Android;
import com.ralvera.KeyboardUtils;
import com.ralvera.PhoneNumberHelper;
import com.ralvera.client.CurrentUser;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.protocol.request.account.Update;
import com.ralvera.utils.CodeStyle;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactFragmentEdit extends ContactFragment implements AdapterView.OnItemClickListener
{
    private final static Logger log = LoggerFactory.getLogger(ContactFragmentEdit.class);

    private EditText status;

    private View header;

    /**
     * Returns an instance made through the ContactFragmentEdit_ builder, not through the
     * constructor.
     */
    public static ContactFragmentEdit create()
    {
        return ContactFragmentEdit_.builder().build();
    }

    @Override
    protected void init()
    {
        bind();
    }

    @Override
    protected void bind(CurrentUser currentUser)
    {
        Activity activity = getActivity();
        // Reuses the stored header only while the list still carries a header; otherwise inflates
        // a fresh one, so a rebind after the list lost its header gets a new view.
        View view = (header != null && list.getHeaderViewsCount() > 0)
                ? header
                : activity.getLayoutInflater().inflate(R.layout.view_profile_edit_header, null);
        header = view;

        initNameField(view, currentUser);
        initStatusField(view, currentUser);

        adapter = new ContactInfoAdapter(activity, getUserContactItems(currentUser), true);

        // Adds the header only once, so calling bind repeatedly does not stack duplicate headers;
        // passing false makes the header itself unselectable.
        if (list.getHeaderViewsCount() < 1)
        {
            list.addHeaderView(view, null, false);
        }

        // A new adapter is built on every bind, so getPhoneItem and onItemClick always see the
        // rows from the latest user state.
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    private void initNameField(View view, final CurrentUser currentUser)
    {
        final EditText name = (EditText) view.findViewById(R.id.name);
        // A null name becomes an empty string so setText never receives null.
        name.setText(StringUtils.defaultString(currentUser.getName(), ""));
        name.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText text = getDialogEditText(getActivity(), name.getText().toString(), screenScale);
                text.setHint(R.string.profile_name_hint);

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.name)
                        .setView(text)
                        .setPositiveButton(android.R.string.ok, new ChangeName(name, text))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
                // Asks for the keyboard after show() so the dialog's EditText is attached before
                // focus is requested.
                KeyboardUtils.showKeyboardWhenReady(getActivity(), text);
            }
        });
    }

    private void initStatusField(View view, final CurrentUser currentUser)
    {
        status = (EditText) view.findViewById(R.id.status);
        status.setText(StringUtils.defaultString(currentUser.getPresence().customStatus, ""));

        status.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), CustomStatusActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing CustomStatusActivity instead of
                // stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    protected List<ContactItem> getUserContactItems(CurrentUser user)
    {
        // Builds the rows in order: [EMAIL, PHONE] when the email is not blank, otherwise just
        // [PHONE].
        String email = user.getEmail();

        List<ContactItem> items = new ArrayList<>();
        if (StringUtils.isNotBlank(email))
        {
            ContactItem item = new ContactItem();
            item.setValue(email);
            item.setType(Type.EMAIL);
            items.add(item);
        }

        ContactItem item = new ContactItem();
        // The phone row is added even without a number, with an empty value, so the user always
        // has a row to tap to set one.
        item.setValue(StringUtils.defaultString(user.getPhone(), ""));
        item.setType(Type.PHONE);
        items.add(item);
        return items;
    }

    @Override
    public void updateCurrentUser(CurrentUser currentUser)
    {
        // status is only set once bind has run, so updates arriving before that are ignored.
        if (status != null)
        {
            status.setText(StringUtils.defaultString(currentUser.getPresence().customStatus, ""));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any OK result carrying a non-blank "phone_result" extra is applied; requestCode is not
        // checked.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            String phoneNumber = data.getStringExtra("phone_result");
            if (StringUtils.isNotBlank(phoneNumber))
            {
                updatePhoneNumber(phoneNumber);
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // List positions count header views too; with one header, position 0 is the header (giving
        // -1, rejected below) and position 1 is adapter item 0.
        final int itemPosition = position - list.getHeaderViewsCount();
        if (adapter == null || adapter.getCount() <= itemPosition || itemPosition < 0)
        {
            return;
        }

        final ContactItem contactItem = adapter.getItem(itemPosition);
        if (contactItem.getType() == Type.PHONE)
        {
            Intent intent = new Intent(getActivity(), PhoneNumberEditActivity_.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Nothing is sent unless a current user exists; the change is also left without callbacks when
     * no phone row exists.
     */
    private void updatePhoneNumber(final String phoneNumber)
    {
        final ContactItem contactPhoneItem = getPhoneItem();
        ListenableFuture<Update.Result> changePhoneFuture = null;

        if (currentUser.isPresent())
        {
            changePhoneFuture = currentUser.get().changePhone(phoneNumber);
        }

        if (changePhoneFuture != null && contactPhoneItem != null)
        {
            // Marks the row as updating before the request completes; both callbacks clear the
            // flag, so the row never stays in that state.
            contactPhoneItem.setUpdate(true);
            Futures.addCallback(changePhoneFuture, new FutureCallback<Update.Result>()
            {
                @Override
                public void onSuccess(Update.Result result)
                {
                    contactPhoneItem.setUpdate(false);
                    // The shown value is the number wrapped by PhoneNumberHelper.wrapLtr, not the
                    // raw text returned by the editor.
                    contactPhoneItem.setValue(PhoneNumberHelper.wrapLtr(phoneNumber));
                    notifyDataSetChanged();
                }

                @Override
                public void onFailure(Throwable t)
                {
                    contactPhoneItem.setUpdate(false);
                    notifyDataSetChanged();

                    // A WiperApiException is shown as the duplicated-phone error; any other
                    // failure is treated as lost connectivity.
                    if (t instanceof WiperApiException)
                    {
                        showErrorDialog();
                    }
                    else
                    {
                        Wiper.showConnectionLostToast();
                    }
                }
            });
        }
    }

    /**
     * The two-argument Futures.addCallback runs callbacks on whichever thread completes the
     * future, so adapter refreshes are handed to the application executor.
     */
    private void notifyDataSetChanged()
    {
        WiperApplication.getInstance().getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void showErrorDialog()
    {
        WiperApplication.getInstance().getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                Android.showErrorDialog(getActivity(), getString(R.string.duplicated_phone));
            }
        });

    }

    /**
     * @return found {@link ContactItem} with type 'phone' or null
     */
    private ContactItem getPhoneItem()
    {
        ContactItem phoneItem = null;

        if (adapter != null)
        {
            for (int pos = 0; pos < adapter.getCount(); pos++)
            {
                ContactItem contactItem = adapter.getItem(pos);
                if (contactItem.getType() == Type.PHONE)
                {
                    phoneItem = contactItem;
                    break;
                }
            }
        }
        return phoneItem;
    }

    private static EditText getDialogEditText(Activity activity, String value, float screenScale)
    {
        EditText text = new EditText(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Horizontal margins scale with screen density: with screenScale 2.0 each side gets (int)
        // 30.0 = 30 pixels.
        params.setMargins((int) (15 * screenScale), 0, (int) (15 * screenScale), 0);
        text.setSingleLine();
        text.setText(value);
        text.setLayoutParams(params);
        // Selects the existing text so typing replaces the current value.
        text.selectAll();
        return text;
    }

    private class ChangeName implements DialogInterface.OnClickListener
    {
        private final EditText name;
        private final EditText text;
        /**
         * Holds the field text from just before the latest OK, so a failed change can put it back.
         */
        private String oldName = "";

        private ChangeName(EditText name, EditText text)
        {
            this.name = name;
            this.text = text;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (currentUser.isPresent())
            {
                CurrentUser user = currentUser.get();

                String newName = text.getText().toString();
                // A blank entry falls back to the user's email as the name.
                if (StringUtils.isBlank(text.getText()))
                {
                    newName = user.getEmail();
                }
                // The old text must be read before setText below overwrites the field.
                oldName = name.getText().toString();
                name.setText(newName);
                final ListenableFuture<Update.Result> changeNameFuture = user.changeName(newName);

                checkChangeNameStatus(changeNameFuture);
            }
        }

        private void checkChangeNameStatus(ListenableFuture<Update.Result> changeNameFuture)
        {
            Futures.addCallback(changeNameFuture, new FutureCallback<Update.Result>()
            {
                @Override
                public void onSuccess(Update.Result result)
                {
                    CodeStyle.noop();
                }

                @Override
                public void onFailure(Throwable t)
                {
                    if (name != null)
                    {
                        WiperApplication.getInstance().getExecutor().execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Runs through the application executor because the failure
                                // callback may arrive on a background thread.
                                name.setText(oldName);
                            }
                        });
                    }
                    Wiper.showConnectionLostToast();
                }
            });
        }
    }
}
