package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import android.content.Context;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.core.SyncState;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local phone contacts source.
 * Provides methods to acquire list of contacts as well as ability to trigger it's update
 * and notifications on updated data and it's state.
 */
public class ContactsSource extends ObservableValue<List<AndroidContact>> implements SyncStateObservable {

  private static final Logger LOG = LoggerFactory.getLogger(ContactsSource.class);

  private final ContactsLoader contactsLoader;

  private final SyncStateHolder syncStateHolder = new SyncStateHolder();
  private boolean debug;
  private ListenableFuture<List<AndroidContact>> pendingFetch;
  private boolean forceFetch;

  private final ContactsFetchCallback fetchCallback = new ContactsFetchCallback();

  public List<AndroidContact> contacts = Collections.emptyList();

  public ContactsSource(final Context context, final UserContactInfo accountSource) {

    contactsLoader = new ContactsLoader(context, accountSource);
    contactsLoader.addObserver(new ContactsChangeListener());
  }

  /**
   * Fetches contacts from the address book, returns future, which can provide either list of
   * contacts when it'll complete, or an Exception, which had occurred, if fetch has failed.
   * After fetching is complete all registered listeners will be notified about new contacts list.
   *
   * @return fetched contacts.
   */
  public ListenableFuture<List<AndroidContact>> fetchContacts(final boolean force) {

    // A running fetch is reused unless the new call forces one and the running fetch was not
    // forced itself. In that case the running fetch is cancelled and a new one starts.
    if( pendingFetch != null && !pendingFetch.isDone() ){
      if( !force || forceFetch ){
        return pendingFetch;
      }else{
        pendingFetch.cancel(true);
      }
    }

    LOG.debug( "Fetching addressbook started..." );

    final WiperApplication application = WiperApplication.getInstance();

    // The force flag must be recorded before submitting, so later calls can tell whether the
    // pending fetch was forced.
    forceFetch = force;
    pendingFetch = application.executor.submit(contactsLoader);
    syncStateHolder.setState(SyncState.Synchronizing);

    Futures.addCallback((pendingFetch), fetchCallback);

    return pendingFetch;
  }

  public final void setDebug(final boolean debug) {
    this.debug = debug;
  }

  @Override
  public final void addListener(final SyncState.StateListener listener) {
    syncStateHolder.addListener(listener);
  }

  @Override
  public final SyncState getState() {
    return syncStateHolder.getState();
  }

  @Override
  public final void removeListener(final SyncState.StateListener listener) {
    syncStateHolder.removeListener(listener);
  }

  @Override
  public void notifyObservers() {
    throw Exceptions.unsupported("STUB!");
  }

  final class ContactsFetchCallback implements FutureCallback<List<AndroidContact>> {

    @Override
    public void onSuccess(final List<AndroidContact> contacts) {

      LOG.debug( "Fetching addressbook done! Fetched {} items", contacts.size() );

      // Observers and readers get a list that cannot be modified.
      ContactsSource.this.contacts = Collections.unmodifiableList(contacts);
      dispatch(contacts);
      syncStateHolder.setState(SyncState.Synchronized);
    }

    @Override
    public void onFailure(@Nonnull final Throwable throwable) {
      // A cancelled fetch leaves the state as Synchronizing, because its replacement fetch is
      // already running.
      if( throwable instanceof CancellationException ){
        LOG.warn( "Previous fetch was aborted" );
      }else{
        LOG.error( "Failed due to {}" , GeneralUtils.describeThrowable(throwable) );
        // Failure sets the state to Failed, so listeners never stay stuck in Synchronizing.
        syncStateHolder.setState(SyncState.Failed);
      }
    }
  }

  final class ContactsChangeListener implements Observer<ContactsLoader> {

    @Override
    public final void handleUpdate(final ContactsLoader unused) {
      LOG.debug("Contacts updated...");
      // Any change in the address book forces a new fetch, which cancels any fetch that is running
      // but was not forced.
      fetchContacts(true);
    }
  }

}
