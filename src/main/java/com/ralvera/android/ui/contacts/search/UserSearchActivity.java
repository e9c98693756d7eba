/*
 * Runs a search by username and shows the single matching account as a one-row list. The search
 * presenter is created once a session exists, and is tied to the search menu item whenever the
 * options menu is built; it then calls back into this activity through the listener methods. A
 * result swaps the search tip for the list and installs a new adapter holding just that account.
 * The view fields are assigned by the subclass after the layout is set, and bindListView must run
 * before onDestroy releases the binding.
 */
package com.ralvera.android.ui.contacts.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.ralvera.AccountSearchPresenter;
import com.ralvera.AddressBookAdapter;
import com.ralvera.ListBindingHandle;
import com.ralvera.ViewUtils;
import com.ralvera.CurrentUser;
import com.ralvera.WiperClient2;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.android.ui.util.search.SearchType;
import com.ralvera.android.ui.util.view.EmptyFilterView;
import com.ralvera.android.ui.util.view.scroll.EndlessLoadingListView;
import com.ralvera.core.struct.TAccount;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class UserSearchActivity extends WiperActivity implements AccountSearchPresenter.AccountSearchListener {
    static final Logger logger = LoggerFactory.getLogger(UserSearchActivity.class);

    protected EndlessLoadingListView loadingListView;
    protected ListView listView;
    protected View searchTipView;
    protected EmptyFilterView emptyFilterView;

    protected AddressBookAdapter adapter;

    /**
     * Taken from the session at the same moment the presenter is created, so it is non-null
     * exactly when searchController is.
     */
    CurrentUser currentUser;

    /**
     * Stays null until a session is available; every use here checks it first.
     */
    AccountSearchPresenter searchController;
    private ListBindingHandle listSubscription;

    /**
     * A negative request code makes startActivityForResult behave like a plain start, so no result
     * comes back to the caller.
     */
    public static void start(Context context) {
        UserSearchActivity_.intentBuilder(context).startForResult(-1);
    }

    /**
     * Runs from both onCreate and onResume, so a session that was missing at creation is picked up
     * on the next resume. The null check keeps an existing presenter and its attached menu item in
     * place.
     */
    private void initSearchController() {
        WiperClient2 client = WiperApplication.getInstance().getCurrentSession();
        if (client != null && searchController == null) {
            currentUser = client.getSession();
            searchController = new AccountSearchPresenter(client.accountManager);
        }
    }

    /**
     * The handle is kept so onDestroy can release the binding it creates.
     */
    protected final void bindListView(){
        listSubscription = ListBindingHandle.bind(listView);
    }

    /**
     * The account is wrapped in a singleton list, so each result replaces the previous adapter
     * instead of adding to it.
     */
    @Override
    public void onAccountFound(TAccount account) {
        setSearchTipVisible(false);
        ViewUtils.setVisibleOrGone(emptyFilterView, false);
        adapter = null;
        adapter = new AddressBookAdapter(this, currentUser, Collections.singletonList(account));
        listView.setAdapter(adapter);
    }

    /**
     * Search tip and result list are mutually exclusive: while visible only the tip shows,
     * otherwise only the list.
     */
    @Override
    public void setSearchTipVisible(boolean visible) {
        ViewUtils.setVisibleOrGone(searchTipView, visible);
        ViewUtils.setVisibleOrGone(loadingListView, !visible);
    }

    @Override
    public final void onSearchStart() {

    }

    @Override
    public final void onSearchEnd() {
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(false);

        initSearchController();
    }

    /**
     * Runs after the subclass inflates the menu, so menu_search can be found here. The listener,
     * results list and search type are reapplied on every call, even when attach is skipped.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(searchController != null){
            MenuItem item = menu.findItem(R.id.menu_search);
            // attach only when the menu item changed
            if (item != searchController.menuItem) {
                searchController.attach(item, this);
            }
            searchController.setListener(this);
            searchController.resultsList = loadingListView;
            searchController.setSearchType(SearchType.USERNAMES);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The list binding and the loading list's request observers are dropped before the superclass
     * teardown.
     */
    @Override
    protected void onDestroy() {
        listSubscription.release();
        loadingListView.requestObserver.clear();
        adapter = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        initSearchController();
    }
}
