/*
 * Keeps a map from audio URLs to locally cached files and runs downloads, deletions, loads and
 * saves of that map by starting separate downloader, loader, saver and updater services. Requests
 * arrive either as onStartCommand actions or as direct calls on the bound instance. Each request
 * works on the current AudioCacheMap, whose status listener stamps lastChangeTime and rebroadcasts
 * every change over LocalBroadcastManager. Replies come back as local broadcasts to four inner
 * receivers registered in onCreate, which update item status, pendingUrls and activeDownloadCount.
 * When that count falls to zero, the map is saved if it changed after the last completed save
 * began, and the foreground notification is dropped. A static map keyed by cache file name holds
 * each AudioCacheMap, so a map can be found again by name across calls and service instances.
 */
package com.meldelia.am;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheApi by handing item queries to the current cacheMap. While cacheMap is null,
 * which is the case after onDestroy, every accessor returns an empty, false or "" result.
 */
public class AudioCacheService extends Service implements CacheApi {
  //Variables
  private CacheApi.StatusListener listener;
  /**
   * URLs whose download was started here or reported as downloading and has not yet been finished,
   * cancelled or failed. The set is created lazily and reset to null once it is emptied, so null
   * means nothing is pending.
   */
  private Set<String> pendingUrls;
  /**
   * Holds the start time of the most recent save that completed, not its end time, and hasChanged
   * compares lastChangeTime against it. For example, a save started at 150 and confirmed at 200
   * sets this to 150, so a change stamped at 170 still counts as unsaved.
   */
  private long lastSaveTime;
  /**
   * Time at which the running save was started; it is copied into lastSaveTime only when the SAVED
   * broadcast for that same file arrives.
   */
  private long savingStartTime;
  /**
   * Stamped by statusListener on every item status change and again after a load completes.
   */
  private long lastChangeTime;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Number of downloads this service counts as running; while it is above zero, the download
   * notification stays in the foreground.
   */
  private int activeDownloadCount;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Name of the file whose save is in flight, or empty when none is; startSaving refuses a second
   * save of the same name until the saver replies.
   */
  private String savingFileName;
  /**
   * Name of the file the loader is reading, or empty when none is; loadFile ignores a repeat
   * request for that name until the loader replies.
   */
  private String loadingFileName;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Created lazily on the first put and shared by all instances. ConcurrentHashMap accepts no null
   * keys or values, so putCacheMap treats a null map as a removal instead of storing it.
   */
  private static Map<String, AudioCacheMap> caches;

  /**
   * Returns null for a null or empty name, and before any map has been stored, instead of
   * throwing.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if(filename != null && filename.length() > 0) {
      if (caches == null) return null;
      return caches.get(filename);
    }
    return null;
  }

  /**
   * Stores the map under a non-empty file name, or removes that name's entry when the map is null;
   * null and empty names are ignored.
   */
  public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
    if(filename == null || filename.length() <= 0) return;
    if(caches == null) {
      caches = new ConcurrentHashMap<>();
    }
    if(caches == null) return;
    if (cacheMap != null) {
      caches.put(filename, cacheMap);
    }else{
      caches.remove(filename);
    }
  }

  //Delete listener
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    // Handles deletions done by the cache map itself, broadcasting DELETED on success or ERROR
    // with the localized message that names the path.
    @Override
    public void onDeleted(String fromURL, String filePath, boolean success) {
      if (success) {
        broadcastDeleted(fromURL, filePath);
      }else{
        broadcastError(fromURL, getString(R.string.unable_to_delete_file, filePath));
      }
    }
  };

  /**
   * Saves the current map under currentFileName only if a status change is newer than the start of
   * the last completed save. startSaving still skips the save when the name is empty or a save of
   * that file is already running.
   */
  private void saveIfChanged() {
    if (hasChanged()) {
      System.currentTimeMillis();
      startSaving(currentFileName, cacheMap);
    }
  }

  /**
   * The comparison is strict, so a change stamped in the same millisecond as the save start counts
   * as already saved.
   */
  private boolean hasChanged() {
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * Built once and reused, so progress updates only change the text and progress bar of the same
   * notification. The "audio_cache" channel id must match the channel that onCreate creates on
   * Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * The map that every query, download and status change works on. setCurrentFile and the loader
   * receiver replace it, and onDestroy sets it to null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

  /**
   * ArraySet keeps each URL once, so a DOWNLOADING report for a URL already added here does not
   * add a second entry.
   */
  private void addPendingUrl(String fromURL) {
    if (pendingUrls == null) {
      pendingUrls = new ArraySet<>();
    }
    pendingUrls.add(fromURL);
  }

  /**
   * Forwards to the current map; the update is dropped while cacheMap is null.
   */
  public final void setProgress(String fromURL, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(fromURL, progress);
    }
  }

  public final void setStatus(String fromURL, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setStatus(fromURL, status);
    }
  }

  public final void setSaved(String fromURL, boolean saved) {
    if (cacheMap != null) {
      cacheMap.setSaved(fromURL, saved);
    }
  }

  /**
   * Switches the working map to the one stored under filename. If none is stored yet, a fresh map
   * is registered under that name and a load from disk is started, and the loader receiver handles
   * the result later. If one exists, it takes over both listeners; with mergeCache, the map in use
   * is passed to its merge first when it is a different object. currentFileName is updated last in
   * both branches.
   */
  final void setCurrentFile(String filename, boolean mergeCache) {
    AudioCacheMap oldContent = getCacheMap(filename);
    if (oldContent == null) {
      cacheMap = new AudioCacheMap(deleteListener);
      cacheMap.statusListener = statusListener;
      putCacheMap(filename, cacheMap);
      loadFile(filename);
    }else{
      oldContent.deleteListener = deleteListener;
      oldContent.statusListener = statusListener;
      if (mergeCache && cacheMap != null && oldContent != cacheMap) {
        oldContent.merge(cacheMap);
      }
      cacheMap = oldContent;
    }
    currentFileName = filename;
  }

  /**
   * Empty until setCurrentFile runs. Each download is tagged with this name so the receivers can
   * tell replies for this map from replies for other cache files.
   */
  String currentFileName = "";

  /**
   * Starts the loader unless the name is empty or that file is already loading. loadingFileName is
   * set before startService, so an immediate repeat request is ignored. A matching pendingFileName
   * is cleared, since the load it was waiting for has now begun.
   */
  final void loadFile(String filename) {
    if (filename == null || filename.length() <= 0) return;
    if (filename.equals(loadingFileName)) return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.meldelia.am.extra.FILENAME", filename);
    loadingFileName = filename;
    startService(intent);
    if (filename.equals(pendingFileName)) {
      pendingFileName = "";
    }
  }

  /**
   * Saves the current map under the given name, which need not be currentFileName.
   */
  final void saveFile(String filename) {
    startSaving(filename, cacheMap);
  }

  /**
   * Registers mapToSave in the static map under filename before starting the saver, because the
   * intent carries only the name. It then records the name and start time that the saver receiver
   * checks. startForegroundService is used, so on Android O and later the saver has to enter the
   * foreground itself.
   */
  private void startSaving(String filename, AudioCacheMap mapToSave) {
    if (filename == null || filename.length() <= 0) return;
    if (mapToSave == null) return;
    if (filename.equals(savingFileName)) return;
    Intent intent = new Intent(this, AudioCacheSaver.class);
    putCacheMap(filename, mapToSave);
    intent.putExtra("com.meldelia.am.extra.FILENAME", filename);
    savingFileName = filename;
    savingStartTime = System.currentTimeMillis();
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Name of a file waiting to be loaded after the running save ends; the saver receiver loads it
   * on SAVED, CANCELLED or ERROR.
   */
  private String pendingFileName = "";

  final boolean isPending(String fromURL) {
    if (pendingUrls == null) return false;
    if (fromURL == null) return false;
    return pendingUrls.contains(fromURL);
  }

  /**
   * Attached to each map this service makes current. Every status change first marks the cache as
   * changed for hasChanged, then is rebroadcast, and is finally passed to the optional bound
   * listener.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged(String fromURL, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      AudioCacheService.this.broadcastStatusChange(fromURL, status);
      if (listener != null) {
        listener.onStatusChanged(fromURL, status);
      }
    }
  };

  /**
   * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences under
   * "notfound_" plus the file name; a missing key reads as false. filename must not be null, and
   * an empty name returns false without reading preferences.
   */
  static boolean wasNotFound(Context context, String filename) {
    if (filename.length() > 0) {
      final String SHARED_PREFS_NAME = "AudioCacheService";
      SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
      if (sharedPreferences != null) {
        return sharedPreferences.getBoolean("notfound_"+filename, false);
      }
    }
    return false;
  }

  /**
   * Writes the flag with apply(), which updates memory at once and persists to disk in the
   * background. No code in this class ever clears the flag.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename == null || filename.length() <= 0) return;
    final String SHARED_PREFS_NAME = "AudioCacheService";
    SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
      }
    }
  }

  /**
   * Sends the status as its enum name, so status must not be null.
   */
  void broadcastStatusChange(String fromURL, CacheItem.Status status) {
    Intent intent = new Intent();
    intent.setAction("com.meldelia.am.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.meldelia.am.extra.STATUS", status.name());
    intent.putExtra("com.meldelia.am.extra.FILE", fromURL);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromURL, String filePath) {
    Intent intent = new Intent();
    intent.setAction("com.meldelia.am.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.meldelia.am.extra.FROM_URI", fromURL);
    intent.putExtra("com.meldelia.am.extra.TO_PATH", filePath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromURL, String filePath) {
    Intent intent = new Intent();
    intent.setAction("com.meldelia.am.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.meldelia.am.extra.FROM_URI", fromURL);
    intent.putExtra("com.meldelia.am.extra.TO_PATH", filePath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The saver and loader receivers call this with cache file names, and the value goes out under
   * the FILENAME extra.
   */
  final void broadcastCancelled(String fromURL) {
    Intent intent = new Intent();
    intent.setAction("com.meldelia.am.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.meldelia.am.extra.FILENAME", fromURL);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The URL goes out under the FILE extra and the text under ERROR_MESSAGE, the same keys the
   * downloader receiver uses for its own error broadcast.
   */
  final void broadcastError(String fromURL, String message) {
    Intent intent = new Intent();
    intent.setAction("com.meldelia.am.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.meldelia.am.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.meldelia.am.extra.FILE", fromURL);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Falls back to CacheItem.empty() when no map is in use, rather than returning null.
   */
  public final CacheItem getItem(String fromURL) {
    if (cacheMap != null) {
      return cacheMap.getItem(fromURL);
    }
    return CacheItem.empty();
  }

  public final boolean hasItem(String fromURL) {
    if (cacheMap != null) {
      return cacheMap.hasItem(fromURL);
    }else{
      return false;
    }
  }

  public final boolean isCached(String fromURL) {
    if (cacheMap != null) {
      return cacheMap.isCached(fromURL);
    }else{
      return false;
    }
  }

  public final String getFilePath(String fromURL) {
    if (cacheMap != null) {
      return cacheMap.getFilePath(fromURL);
    }else{
      return "";
    }
  }

  /**
   * Set in onCreate. Every broadcast method and receiver registration uses it, so none of them may
   * run before the service is created.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Gives bound clients the service instance itself through LocalBinder, so they call its public
   * methods directly within the same process.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<AudioCacheService>(this);
  }

  /**
   * Creates the low-importance, silent notification channel for the download notification on
   * Android O and later, attaches the status listener to the map, and registers the receivers for
   * downloader, saver, loader and updater broadcasts. Each receiver is registered only while its
   * field is null. Clearing savingFileName and loadingFileName here means no save or load is taken
   * as in flight at start.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, importance);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // Swaps in a fresh map when there is none or when it is the shared EMPTY instance, so the
    // service's listener is not attached to that shared object.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(deleteListener);
    }
    cacheMap.statusListener = statusListener;
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.meldelia.am.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.meldelia.am.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.meldelia.am.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.meldelia.am.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.meldelia.am.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.meldelia.am.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.meldelia.am.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.meldelia.am.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.meldelia.am.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.meldelia.am.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.meldelia.am.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.meldelia.am.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.meldelia.am.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.meldelia.am.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.meldelia.am.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.meldelia.am.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.meldelia.am.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Dispatches on the intent action; START and SET_ITEM only have the effect of starting the
   * service. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name is given, and a
   * save marked ONLY_IF_CHANGED is skipped unless hasChanged is true. START_NOT_STICKY means the
   * system does not recreate the service after killing it unless start requests are still waiting.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.meldelia.am.AudioCache.action.START")) {
      //nothing
    }else if(action.equals("com.meldelia.am.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.meldelia.am.extra.FILENAME");
      if ((filename == null || filename.length() == 0)
        && currentFileName != null && currentFileName.length() > 0) {
        filename = currentFileName;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.meldelia.am.extra.ONLY_IF_CHANGED", false);
      if (onlyIfChanged) {
        if (hasChanged()) {
          saveFile(filename);
        }
      }else{
        saveFile(filename);
      }
    }else if(action.equals("com.meldelia.am.AudioCache.action.LOAD_CACHE")) {
      //Get filename
      String filename = intent.getStringExtra("com.meldelia.am.extra.FILENAME");
      if ((filename == null || filename.length() == 0)
      && currentFileName != null && currentFileName.length() > 0) {
        filename = currentFileName;
      }
      loadFile(filename);
    }else if(action.equals("com.meldelia.am.AudioCache.action.SET_ITEM")) {
      //nothing
    }else if (action.equals("com.meldelia.am.AudioCache.action.DOWNLOAD")) {
      String fromURL = intent.getStringExtra("com.meldelia.am.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.meldelia.am.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.meldelia.am.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.meldelia.am.extra.AUTOPLAY_INTENT");
      downloadWithOptions(fromURL, overwrite, autoplay, autoplayIntent);
    }else if (action.equals("com.meldelia.am.AudioCache.action.DELETE")) {
      String fromURL = intent.getStringExtra("com.meldelia.am.extra.FROM_URI");
      deleteCachedFile(fromURL);
    }
    return START_NOT_STICKY;
  }

  public final boolean download(String fromURL) {
    return downloadWithOptions(fromURL, false, false, null);
  }

  /**
   * Returns true when the URL is already pending, when it is cached and its file exists, or when a
   * download was started. It returns false for an empty URL, no map, or no network. Otherwise it
   * enters the foreground with the shared notification, marks the item QUEUED, creates the cache
   * folder, assigns the target path and starts FileDownloader. The request is tagged with
   * currentFileName so replies can be matched to this map.
   */
  public final boolean downloadWithOptions(final String fromURL, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
    if (isPending(fromURL)) {
      return true;
    }

    if (cacheMap == null || fromURL == null || fromURL.length() <= 0) {
      return false;
    }
    // A cached entry whose file has vanished falls through to a new download. With overwrite set,
    // the cached copy is downloaded again even if the file exists.
    if (!overwrite && cacheMap.isCached(fromURL)) {
      final String filePath = cacheMap.getFilePath(fromURL);
      File saveFile = new File(filePath);
      if (saveFile.exists()) {
        cacheMap.setStatus(fromURL, CacheItem.Status.READY);
        Intent intent = new Intent();
        intent.setAction("com.meldelia.am.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldelia.am.extra.FROM_URI", fromURL);
        intent.putExtra("com.meldelia.am.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
        return true;
      }
    }
    // The network is checked before the count is raised or the foreground state is entered, so a
    // refused request changes neither.
    if (!NetworkChecker.isAvailable()) {
      return false;
    }
    Notification notification = getNotificationBuilder()
      .setContentText("")
      .build();
    // Raised once for each download that is started. The receivers lower it when a pending or
    // local download ends, clamp it at 0, and leave the foreground state at 0.
    activeDownloadCount++;
    // Each download started here posts or replaces the same notification id, so there is at most
    // one download notification however many downloads are running.
    startForeground(R.id.audio_download_notification, notification);
    cacheMap.setStatus(fromURL, CacheItem.Status.QUEUED);
    File saveFolder = new File(cacheMap.getFolderPath());
    saveFolder.mkdirs();
    String filePath = cacheMap.makeFilePath(fromURL);
    cacheMap.setFilePath(fromURL, filePath);
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.meldelia.am.extra.FROM_URI", fromURL);
    intent.putExtra("com.meldelia.am.extra.TO_PATH", cacheMap.getFilePath(fromURL));
    intent.putExtra("com.meldelia.am.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.meldelia.am.extra.AUTOPLAY", autoplay);
    intent.putExtra("com.meldelia.am.extra.AUDIO_CACHE_FILENAME", currentFileName);
    intent.putExtra("com.meldelia.am.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null) {
      intent.putExtra("com.meldelia.am.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    intent.putExtra("com.meldelia.am.extra.OVERWRITE", false);
    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
    unacceptableMimeTypes.add("text/html");
    intent.putStringArrayListExtra("com.meldelia.am.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
    startService(intent);

    // The URL is marked pending only after the downloader has been started; from then on, repeat
    // requests return true at the isPending check without starting a second download.
    addPendingUrl(fromURL);
    return true;
  }

  /**
   * Returns false for an empty URL, no map, no network, or an item that is not cached. It returns
   * true when there is nothing on disk to delete or when a delete task was started. A file that is
   * already missing just resets the item to unsaved and READY, with no broadcast. An existing file
   * is removed by FileDeleteTask, whose callback does the same reset and broadcasts DELETED, or
   * broadcasts ERROR on failure.
   */
  public final boolean deleteCachedFile(final String fromURL) {
    if (cacheMap == null || fromURL == null || fromURL.length() <= 0) {
      return false;
    }
    if (!NetworkChecker.isAvailable()) {
      return false;
    }
    if (!cacheMap.isCached(fromURL)) {
      return false;
    }
    final String filePath = cacheMap.getFilePath(fromURL);
    // An item with an empty path counts as deleted, and its status is left untouched.
    if (filePath == null || filePath.length() <= 0) return true;
    File file = new File(filePath);
    if (!file.exists()) {
      cacheMap.setSaved(fromURL, false);
      cacheMap.setStatus(fromURL, CacheItem.Status.READY);
      return true;
    }
    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
      @Override
      public void onComplete(boolean success) {
        if (success) {
          cacheMap.setSaved(fromURL, false);
          cacheMap.setStatus(fromURL, CacheItem.Status.READY);
          broadcastDeleted(fromURL, filePath);
        }else{
          broadcastError(fromURL, getString(R.string.unable_to_delete_file, filePath));
        }
      }
    });
    fileDeleteTask.execute(filePath);
    return true;
  }

  /**
   * Sends an ERROR broadcast with an empty FILE and no message, for replies that carry neither a
   * URL nor a message.
   */
  final void broadcastEmptyError() {
    Intent intent = new Intent();
    intent.setAction("com.meldelia.am.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.meldelia.am.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Unregisters every receiver first, so no late reply changes state during teardown. It then
   * saves the map if it changed, detaches both listeners and drops cacheMap. Maps stored in the
   * static caches are kept for a later instance to pick up through setCurrentFile.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  /**
   * Returning true asks the system to call onRebind when clients bind again after all have
   * unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Handles FileDownloader reports. A report counts as local when its AUDIO_CACHE_FILENAME equals
   * currentFileName; otherwise it is applied only if the current map already holds the URL. A
   * terminal report (DOWNLOADED, CANCELLED or ERROR) that is local or pending removes the URL from
   * pendingUrls and lowers activeDownloadCount.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isLocal = false;
      String audioCacheFileName = intent.getStringExtra("com.meldelia.am.extra.AUDIO_CACHE_FILENAME");
      if (audioCacheFileName != null && audioCacheFileName.equals(currentFileName)) {
        //The status is for a local cache map
        isLocal = true;
      }
      // Adds the URL to pendingUrls even if this instance did not start the download, so its end
      // report is counted later. activeDownloadCount is not raised here.
      if ("com.meldelia.am.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromURL = intent.getStringExtra("com.meldelia.am.extra.FROM_URI");
        if (fromURL != null && fromURL.length() > 0) {
          if (isLocal || cacheMap.hasItem(fromURL)) {
            String filePath = intent.getStringExtra("com.meldelia.am.extra.TO_PATH");
            cacheMap.setStatus(fromURL, CacheItem.Status.DOWNLOADING);
            addPendingUrl(fromURL);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.meldelia.am.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.meldelia.am.extra.FROM_URI", fromURL);
            downloadingIntent.putExtra("com.meldelia.am.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }
      if ("com.meldelia.am.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromURL = intent.getStringExtra("com.meldelia.am.extra.FROM_URI");
        if (fromURL != null && fromURL.length() > 0) {
          if (isLocal || cacheMap.hasItem(fromURL)) {
            String filePath = intent.getStringExtra("com.meldelia.am.extra.TO_PATH");
            cacheMap.setSaved(fromURL, true);
            cacheMap.setStatus(fromURL, CacheItem.Status.DOWNLOADED);
            // The autoplay intent is sent after the item is marked saved and DOWNLOADED, so
            // whatever it starts sees the file as ready. A cancelled PendingIntent is ignored.
            boolean isAutoplay = intent.getBooleanExtra("com.meldelia.am.extra.AUTOPLAY", false);
            if (isAutoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.meldelia.am.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // wasPending must be read before the URL is removed below, because once it is removed
            // isPending returns false.
            boolean wasPending = false;
            if (isLocal || isPending(fromURL)) {
              wasPending = true;
            }
            if (pendingUrls != null) {
              pendingUrls.remove(fromURL);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            broadcastDownloaded(fromURL, filePath);
            // Example: with two downloads running, the count is 2; the first DOWNLOADED brings it
            // to 1 and the service stays in the foreground. The second brings it to 0, which saves
            // the map if it changed and removes the notification with stopForeground(true).
            if (wasPending) {
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // For a download tagged with another cache file, the result goes to AudioCacheUpdater
          // with all the original extras plus the file name, key and path. This also runs when the
          // current map held the URL and was updated above. The updater's reply arrives at
          // AudioCacheUpdaterReceiver.
          if (!isLocal) {
            String filePath = intent.getStringExtra("com.meldelia.am.extra.TO_PATH");
            if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
              if (fromURL != null && fromURL.length() > 0) {
                if (filePath != null && filePath.length() > 0) {
                  Intent updaterIntent = new Intent("com.meldelia.am.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                  if (intent != null) {
                    updaterIntent.putExtras(intent.getExtras());
                  }
                  updaterIntent.putExtra("com.meldelia.am.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                  updaterIntent.putExtra("com.meldelia.am.extra.KEY", fromURL);
                  updaterIntent.putExtra("com.meldelia.am.extra.PATH", filePath);
                  ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
              }
            }
          }
        }
      }else if ("com.meldelia.am.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromURL = intent.getStringExtra("com.meldelia.am.extra.FROM_URI");
        if (fromURL != null && fromURL.length() > 0) {
          if (isLocal || cacheMap.hasItem(fromURL)) {
            long progressBytes = intent.getLongExtra("com.meldelia.am.extra.PROGRESS_BYTES", 0L);
            long totalBytes = intent.getLongExtra("com.meldelia.am.extra.TOTAL_BYTES", 0L);
            String displayName = intent.getStringExtra("com.meldelia.am.extra.TO_PATH");
            displayName = displayName != null ? displayName : "";
            if (displayName != null) {
              String path = displayName;
              // Keeps only the last path segment for the notification text, for example
              // "/a/b/song.mp3" becomes "song.mp3". Backslashes are searched only when there is no
              // slash, and a missing path shows as empty text.
              int lastIndex = path.lastIndexOf('/');
              if (lastIndex < 0) {
                lastIndex = path.lastIndexOf('\\');
              }
              if (lastIndex >= 0) {
                displayName = path.substring(lastIndex + 1);
              }
            }
            Notification notification = getNotificationBuilder()
              .setContentText(displayName)
              .setProgress((int) totalBytes, (int) progressBytes, false)
              .build();
            // Uses the same id as startForeground, so this updates the foreground notification
            // instead of posting a new one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }else if ("com.meldelia.am.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromURL = intent.getStringExtra("com.meldelia.am.extra.FROM_URI");
        if (fromURL != null && fromURL.length() > 0) {
          // A cancellation for a URL this map does not know is ignored. For a known URL, the
          // status is always set to CANCELLED, but the count is lowered only if the download is
          // local or pending.
          if (!isLocal && !cacheMap.hasItem(fromURL)) {
            return;
          }
          cacheMap.setStatus(fromURL, CacheItem.Status.CANCELLED);
          if (!isLocal && !isPending(fromURL)) {
            return;
          }
          if (pendingUrls != null) {
            pendingUrls.remove(fromURL);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
          activeDownloadCount--;
          if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }else if ("com.meldelia.am.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromURL = intent.getStringExtra("com.meldelia.am.extra.FROM_URI");
        if (fromURL != null && fromURL.length() > 0) {
          // Same gating as CANCELLED. The ERROR broadcast carries the downloader's message and URL
          // when a message is present; otherwise it falls back to the empty error.
          if (!isLocal && !cacheMap.hasItem(fromURL)) {
            return;
          }
          cacheMap.setStatus(fromURL, CacheItem.Status.ERROR);
          String errorMessage = intent.getStringExtra("com.meldelia.am.extra.ERROR_MESSAGE");
          if (errorMessage == null || errorMessage.length() <= 0) {
            broadcastEmptyError();
          }else{
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.meldelia.am.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.meldelia.am.extra.ERROR_MESSAGE", errorMessage);
            errorIntent.putExtra("com.meldelia.am.extra.FILE", fromURL);
            broadcastManager.sendBroadcast(errorIntent);
          }
          if (!isLocal && !isPending(fromURL)) {
            return;
          }
          if (pendingUrls != null) {
            pendingUrls.remove(fromURL);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
          activeDownloadCount--;
          if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Acts only on replies for the file named in savingFileName, so replies from an earlier save are
   * ignored. Every outcome clears savingFileName, which allows the next save of that file, and
   * then starts any load queued in pendingFileName.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = null;
      if ("com.meldelia.am.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        filename = intent.getStringExtra("com.meldelia.am.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          // Changes made while the save ran may have missed the file, so they still count.
          lastSaveTime = savingStartTime;
          Intent broadcast = new Intent();
          broadcast.setAction("com.meldelia.am.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.meldelia.am.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);
          savingFileName = "";
          // loadFile clears a matching pendingFileName only when it actually starts a load;
          // clearing it here as well covers a request skipped because that file was already
          // loading.
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      }else if ("com.meldelia.am.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        filename = intent.getStringExtra("com.meldelia.am.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          broadcastCancelled(filename);
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      }else if ("com.meldelia.am.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        filename= intent.getStringExtra("com.meldelia.am.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          broadcastEmptyError();
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater replies, keyed by URL in the KEY extra. SAVED sends the autoplay
   * intent if asked and always broadcasts DOWNLOADED; a pending key is also removed from
   * pendingUrls and lowers activeDownloadCount. CANCELLED and ERROR broadcast nothing and only
   * release a pending key.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.meldelia.am.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.meldelia.am.extra.KEY");
        if (key == null || key.length() <= 0) return;
        String path = intent.getStringExtra("com.meldelia.am.extra.PATH");
        // The autoplay extras reach here because the downloader receiver copied every extra of the
        // original report into the updater intent.
        if (intent.getBooleanExtra("com.meldelia.am.extra.AUTOPLAY", false)) {
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.meldelia.am.extra.AUTOPLAY_INTENT");
          if (autoplayIntent != null) {
            try {
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) {}
          }
        }
        if (!isPending(key)) {
          broadcastDownloaded(key, path);
          return;
        }
        if (pendingUrls != null) {
          pendingUrls.remove(key);
          if (pendingUrls.isEmpty()) {
            pendingUrls = null;
          }
        }
        broadcastDownloaded(key, path);
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
          activeDownloadCount = 0;
          saveIfChanged();
          stopForeground(true);
        }
      }else if ("com.meldelia.am.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.meldelia.am.extra.KEY");
        if (key == null || key.length() <= 0) return;
        if (!isPending(key)) return;
        if (pendingUrls != null) {
          pendingUrls.remove(key);
          if (pendingUrls.isEmpty()) {
            pendingUrls = null;
          }
        }
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
          activeDownloadCount = 0;
          saveIfChanged();
          stopForeground(true);
        }
      }else if ("com.meldelia.am.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.meldelia.am.extra.KEY");
        if (key == null || key.length() <= 0) return;
        if (!isPending(key)) return;
        if (pendingUrls != null) {
          pendingUrls.remove(key);
          if (pendingUrls.isEmpty()) {
            pendingUrls = null;
          }
        }
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
          activeDownloadCount = 0;
          saveIfChanged();
          stopForeground(true);
        }
      }
    }
  }

  /**
   * LOADED has two modes. With MERGE_AND_DELETE, a loaded file other than the current one becomes
   * the working map: the map in use is passed to its merge, the result is stored under
   * currentFileName, and the file and its own entry are removed and flagged as not found. Without
   * that extra, only a load of currentFileName is applied, through setCurrentFile with merging.
   * CANCELLED, FILE_NOT_FOUND and ERROR without merging are handled only for the file in
   * loadingFileName.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = null;

      if ("com.meldelia.am.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        filename = intent.getStringExtra("com.meldelia.am.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          if (intent.getBooleanExtra("com.meldelia.am.extra.MERGE_AND_DELETE", false)) {
            boolean loaded = false;
            if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
              AudioCacheMap oldContent = getCacheMap(filename);
              if (oldContent != null) {
                if (oldContent != null) {
                  oldContent.deleteListener = deleteListener;
                  oldContent.statusListener = statusListener;
                  if (oldContent != cacheMap && cacheMap != null) {
                    oldContent.merge(cacheMap);
                  }
                  cacheMap = oldContent;
                  putCacheMap(currentFileName, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // Whether the delete succeeds is not checked.
                File file = getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean wasDeleted) {
                    }
                  });
                  fileDeleteTask.execute(filePath);
                }
                // Flags the merged file so that wasNotFound reports it as gone, even while its
                // deletion is still running.
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0 && caches != null) {
                  caches.remove(filename);
                }
                loaded = true;
              }
            }
            if (loaded) {
              // Stamping lastChangeTime makes hasChanged true, so the next saveIfChanged writes
              // the merged map under currentFileName.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }else if (filename.equals(currentFileName)) {
            // Takes the map now stored under that name as the current one, merging the entries of
            // the map in use into it if it is a different object.
            setCurrentFile(filename, true);
            if (filename.equals(pendingFileName)) {
              pendingFileName = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            // Clearing loadingFileName allows the same file to be loaded again later.
            loadingFileName = "";
          }
        }
      }else if ("com.meldelia.am.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        filename = intent.getStringExtra("com.meldelia.am.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastCancelled(filename);
          loadingFileName = "";
        }
      }else if ("com.meldelia.am.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        filename = intent.getStringExtra("com.meldelia.am.extra.FILENAME");
        // For a merge, a missing file is only flagged as not found, with no error broadcast, since
        // there is nothing to fold in.
        if (intent.getBooleanExtra("com.meldelia.am.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        }else{
          if (filename != null && filename.equals(loadingFileName)) {
            broadcastEmptyError();
            loadingFileName = "";
          }
        }

      }else if ("com.meldelia.am.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        filename = intent.getStringExtra("com.meldelia.am.extra.FILENAME");
        // Errors during a merge load are dropped silently; only a failed ordinary load of the file
        // being loaded broadcasts an error.
        if (!intent.getBooleanExtra("com.meldelia.am.extra.MERGE_AND_DELETE", false)) {
          if (filename != null && filename.equals(loadingFileName)) {
            broadcastEmptyError();
            loadingFileName = "";
          }
        }
      }
    }
  }
}
