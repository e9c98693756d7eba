/*
 * Looks up an account by username as the user types, with a 500 ms debounce. onTextChanged shows
 * the search tip for an empty bar and skips queries under five characters. Otherwise it posts a
 * SearchRunnable, which goes on only if the bar still holds the same text. onSearchTextChanged
 * then calls search when the lower-cased query differs from lastQuery. search hands the future to
 * resultsList and passes a found account to the listener only while the bar still matches.
 * resultsList must be set before typing starts.
 */
package com.ralvera;

import android.os.Handler;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.view.scroll.EndlessLoadingListView;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.struct.TAccount;

import java.util.Locale;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;

public final class AccountSearchPresenter extends ContactsEvents
{
    /**
     * Runs the lookups; find returns a future for each request.
     */
    private final AccountManager2 searchController;

    /** Search results */
    public EndlessLoadingListView resultsList;

    /** Recent search query */
    public String lastQuery;

    /**
     * Built with no looper argument, so it binds to the constructing thread's looper and posted
     * SearchRunnables run on that thread.
     */
    private final Handler handler = new Handler();

    protected AccountSearchListener listener;

    public AccountSearchPresenter(AccountManager2 searchController)
    {
        this.searchController = searchController;
    }

    @Override
    protected final SearchListener getListener()
    {
        return listener;
    }

    public final void setListener(AccountSearchListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected final void onSearchTextChanged(CharSequence query)
    {
        // With no listener or no results list nothing happens.
        if ((listener != null) && (resultsList != null))
        {
            // An empty query switches the listener back to showing its search tip.
            if (StringUtils2.isEmpty(query))
            {
                listener.setSearchTipVisible(true);
            }
            else if ( ! StringUtils2.equals(lastQuery, query))
            {
            	listener.setSearchTipVisible(false);
                // Lower-cased with a fixed locale, so the stored query and the onSuccess
                // comparison do not vary with the device language.
                lastQuery = query.toString().toLowerCase(Locale.US);
                search(lastQuery);
            }
        }
    }

    public final void search(final String query)
    {
        if (StringUtils2.isNotEmpty((CharSequence) query))
        {
            ListenableFuture<TAccount> future = searchController.find(AccountByUsername.request(query));

            // The no-results text is set now but hidden; only an API failure in onFailure shows
            // it.
            resultsList.setEmptyResultText(context.getString(R.string.no_results, query));
            resultsList.setEmptyViewVisible(false);
            resultsList.trackRequest(future);

            Futures.addCallback(future, new FutureCallback<TAccount>()
            {
                @Override
                public void onSuccess(TAccount account)
                {
                    // Ignore results for a query that is no longer in the search field
                    if ((StringUtils2.equals((CharSequence) query, (CharSequence) getQuery().toString().toLowerCase(Locale.US))) && (listener != null))
                    {
                        listener.onAccountFound(account);
                    }
                }

                @Override
                public void onFailure(Throwable throwable)
                {
                    if (throwable instanceof WiperApiException)
                    {
                        // Other failures leave the empty view hidden.
                        resultsList.setEmptyViewVisible(true);
                    }
                }
            });
        }
    }

    final class SearchRunnable implements Runnable
    {
        private final String query;

        public SearchRunnable(CharSequence query)
        {
            this.query = query.toString();
        }

        @Override
        public void run()
        {
            // The captured query and the bar text are compared as typed; onSearchTextChanged
            // lower-cases the query for the lookup.
            if (StringUtils2.equals((CharSequence) query, getQuery()))
            {
                onSearchTextChanged(query);
            }
        }
    }

    @Override
    public final void onTextChanged(CharSequence query, int start, int before, int count)
    {
        // Under five characters no search is scheduled, and lastQuery is cleared so a later query
        // differs from it; retyping an earlier query therefore searches again.
        if ((StringUtils2.isEmpty(query)) && (listener != null))
        {
            listener.setSearchTipVisible(true);
        }
        else if (StringUtils2.length(query) < 5)
        {
            //Reset search tracking
            lastQuery = "";
        }
        else
        {
            // Each change of five or more characters posts its own runnable. For example, typing
            // "alice" and then "alicex" within 500 ms leaves the first runnable finding "alicex"
            // in the bar, so it does nothing.
            handler.postDelayed(new SearchRunnable(query), 500L);

            WiperApplication.getInstance().executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    resultsList.requestObserver.clear();
                }
            });
        }
    }

    public interface AccountSearchListener extends SearchListener
    {
        void setSearchTipVisible(boolean visible);

        void onAccountFound(TAccount account);
    }
}
