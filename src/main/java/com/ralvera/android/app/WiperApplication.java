/*
 * Process-wide hub of the app. It builds the shared services in onCreate, holds bindings for the
 * current client's service, the legacy client holder and the notification service, and tracks
 * activities through activityStack. attachBaseContext runs first and takes a start-up wake lock,
 * which onCreate releases as its last step. The constructor already publishes the instance for
 * getInstance. Legacy screens get their pieces from lazily built getters and hand their client
 * over through loggedIn and loggedOut. Session errors lead to an update dialog or to forceLogout,
 * which runs clearSession and then wipeData.
 */
package com.ralvera.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.multidex.MultiDex;

import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.ralvera.android.R;
import com.ralvera.android.app.account.WiperAccount;
import com.ralvera.android.app.addressbook.AndroidAddressBook;
import com.ralvera.android.app.avatar.AndroidAvatarProvider;
import com.ralvera.android.app.avatar.AvatarProviderFacade;
import com.ralvera.android.app.avatar.CachedAvatarProvider;
import com.ralvera.android.app.avatar.CachedBitmapProvider;
import com.ralvera.android.app.avatar.CachedBitmapRenderer;
import com.ralvera.android.app.calls.CallsHandler;
import com.ralvera.android.app.chats.WipedChatHandler;
import com.ralvera.android.app.notification.WiperConnectionService;
import com.ralvera.android.app.db.RestoreUploadData;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.app.notification.ConfirmEmailRemindService;
import com.ralvera.android.app.notification.WiperNotificationService;
import com.ralvera.android.app.system.NetworkingMonitor;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.android.config.ResponsivenessPolicy;
import com.ralvera.android.utils.Bitmaps;
import com.ralvera.android.utils.images.BitmapAsDrawableRenderer;
import com.ralvera.android.utils.images.DrawableRenderer;
import com.ralvera.android.utils.Settings;
import com.ralvera.android.ui.onboarding.activity.OnBoardingActivity;
import com.ralvera.android.utils.hw.WakeLockMaintainer;
import com.ralvera.UiUtils;
import com.ralvera.MixpanelTracker;
import com.ralvera.AddressBook;
import com.ralvera.AppStartup;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.BackgroundExecutors;
import com.ralvera.BackupAwareAccountController;
import com.ralvera.ContactArchive;
import com.google.common.base.Supplier;
import com.ralvera.CrashHandler;
import com.ralvera.DeadlineWakeLockMaintainer;
import com.ralvera.DeviceIdSupplier;
import com.ralvera.ErrorReporter;
import com.ralvera.ExecutorServiceAdapter;
import com.google.common.base.Function;
import com.ralvera.GcmTokenProvider;
import com.ralvera.Size;
import com.ralvera.LoggingConfig;
import com.ralvera.MainThreadExecutor;
import com.ralvera.NetworkConnectivityWatcher;
import com.ralvera.OnBoardedUserGuiding;
import com.ralvera.FunctionCombinators;
import com.ralvera.OptionalUtils;
import com.ralvera.Preconditions;
import com.ralvera.AppSettings;
import com.ralvera.ReporterRegistry;
import com.ralvera.RoomArchive;
import com.ralvera.ScreenshotObserver;
import com.ralvera.ServiceHolder;
import com.ralvera.SessionCache;
import com.ralvera.ChatMapNavigator;
import com.ralvera.StorageDirectories;
import com.ralvera.StorageFactory;
import com.ralvera.ThreadAwareSupplier;
import com.ralvera.UiCallController;
import com.ralvera.UnixTime;
import com.ralvera.UserGuiding;
import com.ralvera.UserInfo;
import com.ralvera.WiperClient;
import com.ralvera.UserStateMonitor;
import com.ralvera.Releasable;
import com.ralvera.WalletSoundSettings;
import com.ralvera.WiperClient2;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.DatabaseSupplierFactory;
import com.ralvera.LocaleLangTagProvider;
import com.ralvera.client.Converter;
import com.ralvera.client.cache.CacheLayout;
import com.ralvera.client.cache.DatabaseCacheImplementation;
import com.ralvera.client.cache.StandardCacheLayout;
import com.ralvera.client.push.TokenController;
import com.ralvera.core.connection.UserProfile;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;
import android.graphics.Bitmap;
import com.ralvera.core.db.DatabaseHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WiperApplication
  extends Application
{
  public static final Logger logger = LoggerFactory.getLogger(WiperApplication.class);
  /**
   * Taken when the class is initialized, so getLaunchTime returns the same instant for the rest of
   * the process.
   */
  private static final UnixTime launchTime = UnixTime.now();
  /**
   * Filled in by the constructor; before any instance exists, getInstance returns null.
   */
  private static final AtomicReference<WiperApplication> INSTANCE = new AtomicReference();
  /**
   * This field and the public service fields after it, up to legacyClientService, are assigned in
   * onCreate and are null until it runs.
   */
  public UserStateMonitor userState;
  public AppSettings storage;
  public AddressBook addressBook;
  public Supplier<Optional<String>> simCountrySupplier;
  public ImageLoader imageLoader;
  public NetworkConnectivityWatcher connectivityMonitor;
  private ScreenshotObserver screenshotObserver;
  public UiCallController callController;
  /**
   * Within this class the unqualified WiperClientService is the imported client.service one,
   * because a single-type import shadows the same-named class of this package; getCurrentSession
   * and wipeData reach the current session's service through this holder.
   */
  public ServiceHolder<WiperClientService> clientService;
  /**
   * forceLogout posts its error through this service when no activity is in the foreground.
   */
  public ServiceHolder<WiperNotificationService> notificationService;
  /**
   * The legacy screens' client holder: the WiperClientService of this package, which keeps the
   * legacy client they log in and its LocalContacts.
   */
  public com.ralvera.android.app.WiperClientService.Connection legacyClientService;
  /**
   * Built on the first call to the synchronized getAddressBook and read only through it.
   */
  private AndroidAddressBook legacyAddressBook;
  /**
   * The wipe records of the logged-in legacy client's chats; null without one.
   */
  private WipedChatHandler wipedChatHandler;
  /**
   * Bound only in debuggable builds: its ongoing notification shows the legacy session's raw
   * state transitions.
   */
  public Optional<WiperConnectionService.Connection> connectionService = Optional.absent();
  /**
   * Like callsHandler below, created on the first call to its synchronized getter.
   */
  private AndroidAppNavigationController navigationController;
  private CallsHandler callsHandler;
  /**
   * The legacy avatar providers (over the legacy client's) and their bitmap caches; made on first
   * use.
   */
  private AvatarProviderFacade avatarProviderFacade;
  /**
   * Acquired in attachBaseContext and released as the last step of onCreate, so it spans all
   * start-up work between the two.
   */
  private Releasable startupWakeLock;
  public WakeLockMaintainer wakeLockMaintainer;
  public GcmTokenProvider gcmTokenProvider;
  public final WiperApplication.ShutdownRunnable shutdownTask = new WiperApplication.ShutdownRunnable();
  /**
   * Registered for activity lifecycle callbacks in onCreate; its foreground and backStack decide
   * where startActivity, forceLogout and clearActivityStack act.
   */
  public final UserGuiding activityStack = new UserGuiding();
  public final ChatMapNavigator navigator = new ChatMapNavigator(this);
  public final Supplier<File> cacheDir = StorageDirectories.getCacheDirSupplier(this);
  public final Supplier<File> dataDir = StorageDirectories.getTempDirSupplier(this);
  public final Supplier<Optional<File>> externalDir = StorageDirectories.getExternalStorage();
  /**
   * Memoized: getConfig builds the UserInfo on its first call and returns that same object
   * afterwards, so onCreate, wipeData and getClientConfig all share it.
   */
  private final Supplier<UserInfo> configSupplier = Suppliers.memoize(FunctionCombinators.bind(UserInfo.factory, this));
  private final Supplier<MainThreadExecutor> executorSupplier = Suppliers.memoize(MainThreadExecutor.instanceSupplier);
  public final MixpanelTracker tracker = new MixpanelTracker();
  /**
   * Background pool over AsyncTask's THREAD_POOL_EXECUTOR; legacy client creation, the database
   * cache and the Mixpanel setup run on it.
   */
  public final ListeningExecutorService executor;
  public final ThreadAwareSupplier taskRunner;
  public final SessionCache soundCache;
  public Optional<ServiceHolder<ConfirmEmailRemindService>> emailRemindService;
  /**
   * Absent until setupUserGuiding puts a fresh OnBoardedUserGuiding here.
   */
  public Optional<OnBoardedUserGuiding> pendingGuiding;
  public final SessionErrorHandler errorListener;
  /**
   * Built on the first getBuildInfo call; getSettings builds on it.
   */
  private BuildInfo buildInfo;
  private Settings legacySettings;
  
  public WiperApplication()
  {
    Executor threadPool = AsyncTask.THREAD_POOL_EXECUTOR;
    // THREAD_POOL_EXECUTOR is typed only as Executor, so it is used as is when it is already an
    // ExecutorService and is wrapped in an ExecutorServiceAdapter otherwise.
    this.executor = BackgroundExecutors.wrap((threadPool instanceof ExecutorService) ? (ExecutorService)threadPool : new ExecutorServiceAdapter(threadPool));
    this.taskRunner = new ThreadAwareSupplier(this.executor);
    this.soundCache = new SessionCache(this, new WalletSoundSettings(this));
    this.emailRemindService = Optional.absent();
    this.pendingGuiding = Optional.absent();
    this.errorListener = new SessionErrorHandler();
    // Publishing at the end of construction lets getInstance return this before attachBaseContext
    // and onCreate run, while the fields they set are still null.
    INSTANCE.set(this);
  }
  
  public static WiperApplication getInstance()
  {
    return INSTANCE.get();
  }
  
  public static void openInBrowser(Uri uri)
  {
    // A null uri fails in checkNotNull before any intent is made.
    Intent intent = new Intent(Intent.ACTION_VIEW, Preconditions.checkNotNull(uri));
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // This goes through this class's startActivity, so the intent opens from the foreground
    // activity when there is one and from the application context otherwise.
    getInstance().startActivity(intent);
  }
  
  public static void killProcess()
  {
    // Ends the process at once; neither wipeData nor ShutdownRunnable is run first.
    android.os.Process.killProcess(android.os.Process.myPid());
  }
  
  private void forceLogout(final WiperClient session)
  {
    // With an activity in front, the session is cleared only when the user presses OK, and
    // onboarding then starts from that same activity. Otherwise the error goes to the notification
    // service, every activity is finished and the session is cleared right away.
    final Optional<Activity> foreground = this.activityStack.foreground;
    if (foreground.isPresent())
    {
      new AlertDialog.Builder(foreground.get()).setTitle(R.string.error).setMessage(getString(R.string.force_logged_out)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          WiperApplication.this.clearSession(session);
          OnBoardingActivity.start(foreground.get());
        }
      }).show();
    }
    else
    {
      // The loop runs at most once: only when notificationService.service.get() is non-null, since
      // fromNullable of null is absent.
      Iterator iterator = Optional.fromNullable(this.notificationService.service.get()).asSet().iterator();
      while (iterator.hasNext()) {
        ((WiperNotificationService)iterator.next()).handleError(getResources().getString(R.string.force_logged_out), this.navigator.intentFactory.mainIntent());
      }
      clearActivityStack();
      clearSession(session);
    }
  }
  
  final void clearSession(WiperClient session)
  {
    // The current account is removed first, then wipeData disconnects, clears preferences and logs
    // the session out.
    BackupAwareAccountController accountController = BackupAwareAccountController.create(getApplicationContext());
    accountController.removeCurrentAccount();
    wipeData(session);
  }
  
  public static UnixTime getLaunchTime()
  {
    return launchTime;
  }
  
  public final WiperClient ensureSession(Activity activity)
  {
    // The session may still be null on return, so callers must check it; onboarding starts only
    // when an activity is given.
    WiperClient session = getCurrentSession();
    if ((session == null) && (activity != null)) {
      OnBoardingActivity.start(activity);
    }
    return session;
  }
  
  public final void wipeData(WiperClient session)
  {
    // Runs at most once, when the client service is bound; the bound instance itself is not used,
    // because disconnectClient is static.
    Iterator iterator = Optional.fromNullable(this.clientService.service.get()).asSet().iterator();
    while (iterator.hasNext()) {
      iterator.next();
      WiperClientService.disconnectClient();
    }
    // The wipe preferences file is named after the account, so an account named "main" gives
    // "main.wipe"; mode 0 is MODE_PRIVATE.
    SharedPreferences.Editor wipeEditor = getSharedPreferences(this.configSupplier.get().accountName + ".wipe", 0).edit();
    wipeEditor.clear();
    // apply empties the in-memory values at once and writes to disk in the background.
    wipeEditor.apply();
    // storage is set in onCreate, so wipeData needs onCreate to have run.
    SharedPreferences.Editor storageEditor = this.storage.prefs.edit();
    storageEditor.clear();
    storageEditor.apply();
    if (session != null) {
      // Logging out comes last, after the service is disconnected and both preference sets are
      // emptied.
      session.logout(true);
    }
  }
  
  protected final void attachBaseContext(Context base)
  {
    super.attachBaseContext(base);
    // attachBaseContext runs before onCreate, so the maintainer exists and the start-up lock is
    // held before any start-up work.
    this.wakeLockMaintainer = new DeadlineWakeLockMaintainer(base);
    this.startupWakeLock = this.wakeLockMaintainer.acquire();
    // MultiDex is installed here, before code from secondary dex files is loaded, unless
    // UserInfo.isDexInstallSkipped returns true.
    if (!UserInfo.isDexInstallSkipped()) {
      MultiDex.install(this);
    }
  }
  
  public final Optional<ContactArchive> getContactArchiveOptional()
  {
    // Absent without a current session; with one, Guava's transform requires contactArchive to be
    // non-null.
    return Optional.fromNullable(getCurrentSession()).transform(new Function()
    {
      public final Object apply(@Nonnull Object input)
      {
        return ((WiperClient)input).contactArchive;
      }
    });
  }
  
  public final Optional<RoomArchive> getRoomArchiveOptional()
  {
    // Same as getContactArchiveOptional, for roomArchive.
    return Optional.fromNullable(getCurrentSession()).transform(new Function()
    {
      public final Object apply(@Nonnull Object input)
      {
        return ((WiperClient)input).roomArchive;
      }
    });
  }
  
  public final WiperClient getCurrentSession()
  {
    // Null unless the client service holder yields a bound client.
    return WiperClientService.getClientIfBound(this.clientService).orNull();
  }
  
  public final void cancelEmailReminder()
  {
    // Acts only when emailRemindService is present, which onCreate makes it, and its holder
    // currently has a service; otherwise nothing happens.
    OptionalUtils.flatten(this.emailRemindService.transform(ServiceHolder.getService())).transform(ConfirmEmailRemindService.cancelReminder());
  }
  
  public final UserInfo getConfig()
  {
    return this.configSupplier.get();
  }
  
  public final MainThreadExecutor getExecutor()
  {
    return this.executorSupplier.get();
  }
  
  /**
   * The legacy screens' name for the main thread executor.
   */
  public final MainThreadExecutor getGuiTaskExecutor()
  {
    return getExecutor();
  }
  
  /**
   * The legacy screens' name for the sound cache (soundCache).
   */
  public final SessionCache getSoundPool()
  {
    return this.soundCache;
  }
  
  /**
   * The legacy screens' address book: AndroidAddressBook, the older AddressBook (addressBook)
   * that they and the legacy client are written against (its items are the legacy
   * AddressBookItem). It is made on first use, so only the legacy screens start its contacts sync.
   */
  public final synchronized AndroidAddressBook getAddressBook()
  {
    if (this.legacyAddressBook == null) {
      this.legacyAddressBook = new AndroidAddressBook(this);
    }
    return this.legacyAddressBook;
  }
  
  /**
   * The legacy screens' name for the GCM token provider (gcmTokenProvider).
   */
  public final GcmTokenProvider getGcmController()
  {
    return this.gcmTokenProvider;
  }
  
  /**
   * Size that decoded bitmaps are scaled down to: the thumbnail edge that suits the screen.
   */
  public final Size getBitmapSizeHint()
  {
    return Bitmaps.getOptimalImageSize(Bitmaps.getThumbOptimalEdgeSize(this));
  }
  
  public final BuildInfo getBuildInfo()
  {
    // Built once on the first call; both getSettings and onCreate go through here.
    if (this.buildInfo == null) {
      this.buildInfo = new BuildInfo(this);
    }
    return this.buildInfo;
  }
  
  public final Settings getSettings()
  {
    if (this.legacySettings == null) {
      this.legacySettings = new Settings(this, getBuildInfo());
    }
    return this.legacySettings;
  }
  
  /**
   * The legacy client that the legacy screens logged in, or null when there is none (or the
   * holder service is not bound yet).
   */
  public final com.ralvera.client.WiperClient getWiperClient()
  {
    // getBinding is null while the holder service is unbound; legacyClientService itself is set in
    // onCreate.
    com.ralvera.android.app.WiperClientService service = this.legacyClientService.getBinding();
    return service == null ? null : service.getWiperClient();
  }
  
  public final Optional<com.ralvera.client.WiperClient> getWiperClientOpt()
  {
    return Optional.fromNullable(getWiperClient());
  }
  
  /**
   * As ensureSession: without a client, the given activity starts the onboarding.
   */
  public final com.ralvera.client.WiperClient getWiperClient(Activity activity)
  {
    com.ralvera.client.WiperClient client = getWiperClient();
    if ((client == null) && (activity != null)) {
      OnBoardingActivity.start(activity);
    }
    return client;
  }
  
  private synchronized AvatarProviderFacade getAvatarProviderFacade()
  {
    if (this.avatarProviderFacade == null) {
      this.avatarProviderFacade = new AvatarProviderFacade(this);
    }
    return this.avatarProviderFacade;
  }
  
  public final AndroidAvatarProvider getAvatarProvider(UAvatarEntityType type, UAvatarSize size)
  {
    return getAvatarProviderFacade().getAvatarProvider(type, size);
  }
  
  public final CachedAvatarProvider getCachedAvatarProvider(UAvatarEntityType type, UAvatarSize size)
  {
    return getAvatarProviderFacade().getCachedAvatarProvider(type, size);
  }
  
  public final CachedBitmapProvider getCachedBitmapProvider()
  {
    return getAvatarProviderFacade().getCachedBitmapProvider();
  }
  
  public final CachedBitmapRenderer getCachedBitmapRenderer()
  {
    return getAvatarProviderFacade().getCachedBitmapRenderer();
  }
  
  /**
   * Bitmaps as drawables on the application's resources.
   */
  public final DrawableRenderer<Bitmap> getBitmapRenderer()
  {
    return BitmapAsDrawableRenderer.withContext(this);
  }
  
  public final Optional<WiperConnectionService.Connection> getConnectionServiceConnection()
  {
    return this.connectionService;
  }
  
  /**
   * The legacy screens' link router (the older ChatMapNavigator, which opens the legacy screens).
   */
  public final synchronized AndroidAppNavigationController getNavigationController()
  {
    if (this.navigationController == null) {
      this.navigationController = new AndroidAppNavigationController(this);
    }
    return this.navigationController;
  }
  
  /**
   * The legacy screens' calls holder (the older UiCallController); it holds the logged-in legacy
   * client's calls controller, when that client has one.
   */
  public final synchronized CallsHandler getCallsHandler()
  {
    if (this.callsHandler == null) {
      this.callsHandler = new CallsHandler(this);
    }
    return this.callsHandler;
  }
  
  public final WipedChatHandler getWipedChatHandler()
  {
    return this.wipedChatHandler;
  }
  
  public final LocalContacts getLocalContacts()
  {
    // Null while the holder service is unbound, and after loggedOut has cleared the contacts.
    com.ralvera.android.app.WiperClientService service = this.legacyClientService.getBinding();
    return service == null ? null : service.getLocalContacts();
  }
  
  /**
   * A legacy client for the account, built off the main thread (its constructor restores its
   * cache and waits for it).
   */
  public final ListenableFuture<com.ralvera.client.WiperClient> createNewClientAsync(final WiperAccount account)
  {
    return this.executor.submit(new Callable<com.ralvera.client.WiperClient>()
    {
      public final com.ralvera.client.WiperClient call()
      {
        // Runs on executor, so getClientConfig and its database supplier are also built off the
        // main thread; a WiperAccount is passed where getClientConfig takes a UserProfile.
        return new com.ralvera.client.WiperClient(account, WiperApplication.this.getClientConfig(account));
      }
    });
  }
  
  /**
   * Keeps the legacy client the legacy screens logged in, with its LocalContacts, in the holder
   * service, lets the legacy address book follow its account and keeps its chats' wipe records.
   */
  public final void loggedIn(com.ralvera.client.WiperClient client)
  {
    logger.warn("WiperApplication.loggedIn called with {}", client);
    // When the holder is unbound, the client and contacts are not stored, yet the address book,
    // wipe records and calls handler below are still updated.
    com.ralvera.android.app.WiperClientService service = this.legacyClientService.getBinding();
    if (service != null) {
      service.setWiperClient(client);
      service.setLocalContacts(new LocalContacts(client));
    }
    getAddressBook().onWiperClientLoggedIn(client);
    // A new handler over the client's wiped-chat storage replaces the field and then listens to
    // the client's chats.
    this.wipedChatHandler = new WipedChatHandler(client.getChats().getWipedChatsStorage());
    this.wipedChatHandler.registerChatsListeners(client.getChats());
    // A client without a calls controller sets null here.
    getCallsHandler().setCoreCallsController(client.getCalls().orNull());
    // Runs only in debuggable builds, where onCreate makes connectionService present; a null
    // binding makes transform do nothing.
    for (WiperConnectionService.Connection connection : this.connectionService.asSet()) {
      Optional.fromNullable(connection.getBinding()).transform(WiperConnectionService.onClientLoggedIn(client));
    }
  }
  
  /**
   * Drops the legacy client (shut down) and its LocalContacts (their stored list cleared).
   */
  public final void loggedOut()
  {
    logger.warn("WiperApplication.loggedOut called");
    com.ralvera.android.app.WiperClientService service = this.legacyClientService.getBinding();
    // With the holder unbound there is no client to reach, so the method returns having dropped
    // nothing.
    if (service == null) {
      return;
    }
    com.ralvera.client.WiperClient client = service.getWiperClient();
    if (client != null) {
      // Listeners and the calls controller are detached before the client is shut down further
      // below.
      getAddressBook().onWiperClientLoggedOut(client);
      getCallsHandler().setCoreCallsController(null);
      for (WiperConnectionService.Connection connection : this.connectionService.asSet()) {
        Optional.fromNullable(connection.getBinding()).transform(WiperConnectionService.onClientLoggedOut(client));
      }
      if (this.wipedChatHandler != null) {
        this.wipedChatHandler.unregisterChatsListeners(client.getChats());
        this.wipedChatHandler = null;
      }
    }
    // Contacts are cleared even when no client is held.
    if (service.getLocalContacts() != null) {
      service.getLocalContacts().clear();
      service.setLocalContacts(null);
    }
    if (client != null) {
      // A failed shutdown is only logged, and the client is still removed from the holder
      // afterwards.
      try {
        client.shutdown(false);
      } catch (Exception e) {
        logger.error("Failed to shutdown!", e);
      }
      service.setWiperClient(null);
    }
  }
  
  /**
   * The legacy client's settings for one account, from the application's own pieces as the
   * current ClientConfigFactory takes them: the legacy database stores under the account's
   * directories of the cache dir, callbacks on the main thread, push tokens from the app's GCM
   * token provider, the legacy address book.
   */
  public final com.ralvera.client.WiperClientConfig getClientConfig(UserProfile profile)
  {
    UserInfo userInfo = getConfig();
    CacheLayout cacheLayout = new StandardCacheLayout(this.cacheDir.get(), profile);
    // One supplier, for the database dir of this profile's cache layout, is built here, and both
    // DatabaseHelper.of and setDBConnectionSupplier receive that same instance.
    Supplier<ConnectionSource> connectionSupplier = new DatabaseSupplierFactory(this).apply(cacheLayout.getDatabaseCacheDir());
    // Callbacks go through the main thread executor, and the callback thread given is the main
    // looper's thread, so the two agree; simCountrySupplier is assigned in onCreate, so before
    // that null is passed to setIsoCodeSupplier.
    return com.ralvera.client.WiperClientConfig.builder()
        .setDebug(userInfo.debugMode)
        .setMobile(true)
        .setUserAgent(userInfo.userAgent)
        .setCacheImplementation(new DatabaseCacheImplementation(cacheLayout, DatabaseHelper.of(connectionSupplier), this.executor))
        .setConverter(Converter.of(new RestoreUploadData()))
        .setCallbackExecutor(getExecutor())
        .setCallbackThread(Looper.getMainLooper().getThread())
        .setTokenController(new TokenController()
        {
          // getStoredToken returns the provider's current token, while getToken returns the future
          // of a fetch; gcmTokenProvider is set in onCreate, so both need it to have run.
          public final String getStoredToken()
          {
            return WiperApplication.this.gcmTokenProvider.getToken();
          }
          
          public final ListenableFuture<String> getToken()
          {
            return WiperApplication.this.gcmTokenProvider.fetchToken();
          }
        })
        .setAddressBookImpl(getAddressBook())
        .setLocaleSupplier(LocaleLangTagProvider.create(this))
        .setDBConnectionSupplier(connectionSupplier)
        .setIsoCodeSupplier(this.simCountrySupplier)
        .build();
  }
  
  public final ImageLoader getImageLoader()
  {
    return this.imageLoader;
  }
  
  public final ListeningExecutorService getBackgroundTaskExecutor()
  {
    return this.executor;
  }
  
  public final ServiceHolder<WiperNotificationService> getNotificationServiceConnection()
  {
    return this.notificationService;
  }
  
  public final void finishAllActivities()
  {
    clearActivityStack();
  }
  
  public final void setupUserGuiding()
  {
    // Each call replaces any pending guiding with a fresh one.
    this.pendingGuiding = Optional.of(new OnBoardedUserGuiding());
  }
  
  public final void clearActivityStack()
  {
    UserGuiding stack = this.activityStack;
    // Each back-stack activity is popped and finished until the stack is empty, then the
    // foreground one is finished; with foreground cleared, startActivity afterwards adds
    // FLAG_ACTIVITY_NEW_TASK and starts from the application.
    while (!stack.backStack.isEmpty()) {
      stack.backStack.pop().finish();
    }
    if (stack.foreground.isPresent()) {
      stack.foreground.get().finish();
    }
    stack.foreground = Optional.absent();
  }
  
  public final Size getScreenSize()
  {
    // The size is read from the display metrics anew on every call.
    return StorageFactory.toScreenSize(StorageFactory.getDisplayMetrics(getApplicationContext()));
  }
  
  public final void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    logger.debug("configuration changed!");
  }
  
  public final void onCreate()
  {
    super.onCreate();
    // getConfig comes first because logging setup and several objects below take the UserInfo.
    UserInfo userInfo = getConfig();
    // Logging is initialized before the first log line below.
    LoggingConfig.initialize(this, userInfo, this.executor);
    logger.warn("-----");
    logger.warn("-----");
    logger.warn("---<<<=== Wiper application [{}] logger started ===>>>---", userInfo.versionName);
    ReporterRegistry.register(this, new ErrorReporter());
    // From here on, activityStack receives activity lifecycle callbacks.
    registerActivityLifecycleCallbacks(this.activityStack);
    CrashHandler.install(this);
    ResponsivenessPolicy.applyPolicy(userInfo);
    AppStartup.init();
    this.storage = new AppSettings(this, userInfo);
    this.simCountrySupplier = new DeviceIdSupplier(this);
    this.addressBook = new AddressBook(this);
    this.imageLoader = new ImageLoader(this);
    // gcmTokenProvider has to exist before any getClientConfig call, whose token controller reads
    // it.
    this.gcmTokenProvider = new GcmTokenProvider(this, userInfo);
    // Until these three assignments, notificationService, clientService and legacyClientService
    // are null, so getCurrentSession, wipeData and getWiperClient need onCreate to have got this
    // far.
    this.notificationService = WiperNotificationService.bind(this);
    this.clientService = WiperClientService.bindClientService(this);
    this.legacyClientService = com.ralvera.android.app.WiperClientService.bind(this);
    // Bound only in debuggable builds; elsewhere connectionService stays absent and the loops over
    // it in loggedIn and loggedOut do nothing.
    if (getBuildInfo().isDebugable()) {
      this.connectionService = Optional.of(WiperConnectionService.bind(this));
    }
    this.callController = new UiCallController(this);
    // Mixpanel setup runs on the background executor, so onCreate does not wait for it.
    this.executor.execute(new Runnable()
    {
      public final void run()
      {
        MixpanelTracker.configureTracking(WiperApplication.this);
      }
    });
    this.connectivityMonitor = NetworkConnectivityWatcher.create(NetworkingMonitor.create(this));
    this.screenshotObserver = new ScreenshotObserver(this);
    this.emailRemindService = Optional.of(ConfirmEmailRemindService.connect(this));
    this.userState = new UserStateMonitor(this);
    // Releasing last keeps the wake lock from attachBaseContext held across all of the start-up
    // above.
    this.startupWakeLock.release();
  }
  
  public final void onTerminate()
  {
    logger.warn("WiperApplication.onTerminate()");
    super.onTerminate();
  }
  
  public final void onTrimMemory(int level)
  {
    super.onTrimMemory(level);
    // Only levels above 10 (TRIM_MEMORY_RUNNING_LOW), such as 15 or 20, clear the image memory
    // cache; at 5 or 10 the cache is kept.
    if (level > 10) {
      this.imageLoader.memoryCache.clear();
    }
  }
  
  public final void startActivity(Intent intent)
  {
    // With an activity in front, the intent starts from it and no flag is added.
    Optional<Activity> foreground = this.activityStack.foreground;
    if (foreground.isPresent()) {
      foreground.get().startActivity(intent);
    } else {
      // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      super.startActivity(intent);
    }
  }
  
  /**
   * Reads the current session's last connection error on each event and reacts only to a
   * WiperApiException; other errors, a null error and a missing session are ignored.
   */
  public final class SessionErrorHandler
    implements WiperClient2.Listener
  {
    private SessionErrorHandler() {}
    
    public final void onEvent()
    {
      Optional session = Optional.fromNullable(WiperApplication.this.getCurrentSession());
      if (session.isPresent())
      {
        // The error is read on the calling thread, while the reaction is posted to the main thread
        // executor.
        final Throwable throwable = ((WiperClient)session.get()).api.getConnectionControl().getLastError();
        if ((throwable instanceof WiperApiException)) {
          WiperApplication.this.getExecutor().execute(new Runnable()
          {
            public final void run()
            {
              // The session is looked up again on the main thread, because it may be gone by the
              // time the task runs, and then nothing happens.
              Optional session = Optional.fromNullable(WiperApplication.this.getCurrentSession());
              if (session.isPresent())
              {
                // Code 203 shows the update dialog; any other API error forces a logout of this
                // session.
                if (WiperApiException.isErrorWithCode((WiperApiException)throwable, 203)) {
                  UiUtils.showUpdateDialog(true);
                } else {
                  WiperApplication.this.forceLogout((WiperClient)session.get());
                }
              }
            }
          });
        }
      }
    }
  }
  
  /**
   * Fetches the session when run rather than when created, so it disconnects whichever session is
   * current at that time, and does nothing without one.
   */
  public final class ShutdownRunnable
    implements Runnable
  {
    private ShutdownRunnable() {}
    
    public final void run()
    {
      WiperClient2 session = WiperApplication.this.getCurrentSession();
      if (session != null) {
        session.disconnect();
      }
    }
  }
}
