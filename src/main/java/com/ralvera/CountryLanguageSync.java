/*
 * Keeps a shared predicates-settings value up to date. A background task fetches the settings once
 * a minute while the device is connected and stores each result in the settings observable. The
 * delegate is added as an observer of settings and also serves as this object's own observable, so
 * it links settings changes to observers of this object. clear() stops the task and detaches the
 * delegate.
 */
package com.ralvera;

import com.google.common.base.Optional;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.util.concurrent.Futures;
import com.google.common.base.Preconditions;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Function;

public class CountryLanguageSync implements Clearable, Observable<CountryLanguageSync> {

    private static final Logger log = LoggerFactory.getLogger(CountryLanguageSync.class);

    /**
     * The same delegate object is registered on settings in the constructor and answers
     * addObserver, removeObserver and notifyObservers for this object.
     */
    private final ObservableDelegate<CountryLanguageSync,Object> delegate =
        ObservableValue.delegate(this);
    private final Observable<CountryLanguageSync> observable = delegate;

    private final WiperClientApi api;
    public final ObservableValue2<Optional<GetPredicatesSettings.GetPredicatesSettingsResult>> settings;

    private final ScheduledFuture<?> refreshTask;

    public CountryLanguageSync(WiperClientApi api, ObservableValue2<Optional<GetPredicatesSettings.GetPredicatesSettingsResult>> settings) {
        this.api = Preconditions.checkNotNull(api);
        this.settings = settings;

        // The task runs at once (initial delay 0) and then every minute on the API's background
        // executor; the handle is kept so clear() can cancel it.
        this.refreshTask = api.getBackgroundExecutor().scheduleAtFixedRate(
            new Runnable() {
                @Override
                public final void run() {
                    // When offline, the tick sends no request; the next attempt comes a minute
                    // later.
                    if (CountryLanguageSync.this.api.getConnectivityState().isConnected())
                        Futures.addCallback(CountryLanguageSync.this.api.getWiperApiConnection().executeRequest(GetPredicatesSettings.request),
                            Callbacks.toCallback(
                            new Function() {
                                @Override
                                public final Object apply(Object input) {
                                    GetPredicatesSettings.GetPredicatesSettingsResult result = (GetPredicatesSettings.GetPredicatesSettingsResult) input;
                                    // Each response replaces the previous settings value as a
                                    // present Optional.
                                    CountryLanguageSync.this.settings.set(Optional.of(result));
                                    return GeneralUtils.nullVoid;
                                }
                            }));
                }
            }, 0, 1, TimeUnit.MINUTES);

        settings.addObserver(delegate);
    }

    @Override
    public boolean addObserver(Observer<? super CountryLanguageSync> obs) {
        return observable.addObserver(obs);
    }

    /**
     * Cancels refreshTask, removes reference to this instance from {@link #settings}
     */
    @Override
    public final void clear() {
        settings.removeObserver(delegate);
        // Only the scheduled task is cancelled, interrupting a run in progress; futures returned
        // by executeRequest are not tracked here.
        refreshTask.cancel(true);
    }

    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super CountryLanguageSync> obs) {
        return observable.removeObserver(obs);
    }
}
