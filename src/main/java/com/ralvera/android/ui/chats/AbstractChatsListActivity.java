package com.ralvera.android.ui.chats;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.ralvera.Contact;
import com.ralvera.ContactArchive;
import com.ralvera.ContactsPresenter;
import com.ralvera.Observable;
import com.ralvera.ObservableListAdapter;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.utils.observers.Observer;

/**
 * A screen with one list of the session's chats: the subclass gives the adapter, what it follows,
 * and what a tap on an item does. Without a session it closes.
 */
@SuppressLint("Registered")
public abstract class AbstractChatsListActivity extends WiperActivity {

    public static final class ViewHolder {
        public final ListView listView;
        public final ObservableListAdapter adapter;

        ViewHolder(ListView listView, ObservableListAdapter adapter) {
            this.listView = listView;
            this.adapter = adapter;
        }
    }

    /** The rows of the contacts the function picks from the archive, each named as the chats list names it. */
    static final class ContactRowsAdapter extends ObservableListAdapter<Contact, ContactArchive> {
        ContactRowsAdapter(ContactArchive contacts, Function<ContactArchive, ImmutableList<? extends Contact>> rows) {
            super(contacts, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return ContactsPresenter.contactRow(getItem(position), convertView, parent);
        }
    }

    private ViewHolder ui;
    private Observable observable;
    private final Observer<Object> dataObserver = new Observer<Object>() {
        @Override
        public void handleUpdate(Object object) {
            onDataChanged(observable);
        }
    };

    protected abstract ObservableListAdapter createAdapter(WiperClient session);

    protected abstract Observable getObservable(WiperClient session);

    protected abstract void onDataChanged(Observable object);

    protected abstract void onItemClick(Object item);

    protected void setupViews(ViewHolder ui) {
        ui.listView.setAdapter(ui.adapter);
        ui.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AbstractChatsListActivity.this.onItemClick(parent.getItemAtPosition(position));
            }
        });
        registerForContextMenu(ui.listView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final WiperClient session = WiperApplication.getInstance().ensureSession(this);
        if (session == null) {
            finish();
            return;
        }
        final ListView listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty_view));
        ui = new ViewHolder(listView, createAdapter(session));
        setupViews(ui);
        observable = getObservable(session);
        observable.addObserver(dataObserver);
    }

    @Override
    protected void onDestroy() {
        if (observable != null) {
            observable.removeObserver(dataObserver);
        }
        if (ui != null) {
            ui.adapter.clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
