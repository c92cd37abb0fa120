/*
 * Keeps the app's audio cache index in memory as an AudioCacheStore and offers it both through a
 * binder and through start commands. Reads and writes are forwarded to the current cache object,
 * with fixed fallbacks once it has been nulled in onDestroy. Saving, loading, downloading and
 * deleting are handed to AudioCacheSaver, AudioCacheLoader, FileDownloader and a CacheDeleteTask.
 * Their completion broadcasts come back through three receivers registered in onCreate, which
 * update the shared saving, loading and pending fields and re-broadcast the outcome under
 * AudioCache actions. Switching files is ordered: the loaded file is saved first, and the pending
 * one is loaded once the save is reported.
 */
package com.renmevex.laguindiamusic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A service holding the audio cache and managing downloads, deletion,
 * saving and loading of it.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Created in the instance initializer, so it binds to the Looper of the thread that constructs
	 * the service.
	 */
	private final Handler handler;
	/**
	 * Set through setListener; the cache map's own listener is the separate ServiceCacheListener
	 * installed in onCreate.
	 */
	CacheListener listener;
	/**
	 * Each receiver is created and registered in onCreate only when none is held, and is
	 * unregistered and nulled in onDestroy.
	 */
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;

	{
		handler = new Handler();
	}

	/**
	 * Package-private so the receivers can update entries and the loader receiver can replace the
	 * whole map; null after onDestroy.
	 */
	AudioCacheStore cache;

	/**
	 * Name the current cache was loaded from; it is empty until the first successful load and is
	 * saved again under this name on a switch and on destroy.
	 */
	String loadedFile = "";
	/**
	 * savingFile and loadingFile hold the name of the save or load in flight, or empty. They start
	 * null, are set to empty in onCreate, and saveCache and loadFile use them to drop a repeat
	 * request for the same name.
	 */
	String savingFile;
	String loadingFile;
	/**
	 * File requested by switchFile while another one is loaded; the saver receiver loads it once
	 * the save of loadedFile reports back, then empties it.
	 */
	String pendingFile = "";
	/**
	 * Set when a load or save is started and cleared by the matching receiver or by onDestroy.
	 */
	boolean loading;
	boolean saving;

	/**
	 * The map exists from construction, so onCreate keeps it unless it is null or the shared EMPTY
	 * instance.
	 */
	public AudioCacheService() {
		cache = new AudioCacheMap();
	}

	/**
	 * On API 33 and later the receiver is registered as not exported, so broadcasts from other
	 * apps are not delivered to it; older versions use the plain overload.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Hands the cache to AudioCacheSaver as a parcelable extra and records the name in savingFile;
	 * the outcome arrives in AudioCacheSaverReceiver. A null or empty name, a null cache, or a
	 * save of the same name already in flight is ignored, so onDestroy with nothing loaded saves
	 * nothing.
	 */
	private void saveCache(String filename) {
		if (filename == null || filename.length()<=0 || cache == null || filename.equals(savingFile))
			return;
		Intent i = new Intent(this, AudioCacheSaver.class);
		// The cast relies on the store being an AudioCacheMap, which is the type the constructor,
		// onCreate and the loader receiver install.
		i.putExtra("com.renmevex.laguindiamusic.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		i.putExtra("com.renmevex.laguindiamusic.extra.FILENAME", filename);
		// The flags are set before startService, so a second call for the same name made before
		// the result arrives is dropped.
		saving=true;
		savingFile = filename;
		startService(i);
	}

	@Override
	public final CacheItem getItem(final String fromUri) {
		// This and the other AudioCacheStore methods here, except setListener, forward to the
		// current cache and fall back to an empty item, an empty string, false or NONE, or do
		// nothing, when the cache is null.
		return cache !=null ? cache.getItem(fromUri): CacheItem.empty();
	}

	@Override
	public final String cacheDirectory() {
		return cache !=null ? cache.cacheDirectory(): "";
	}

	@Override
	public final void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(final String fileUri, final int progress) {
		if (cache !=null)
			cache.setProgress(fileUri, progress);
	}

	@Override
	public final void setProgressStatus(final String fileUri,
			final int progress, final DownloadStatus status) {
		if (cache !=null)
			cache.setProgressStatus(fileUri, progress,status);
	}

	@Override
	public final void setStatus(final String fileUri,
			final DownloadStatus status) {
		if (cache !=null)
			cache.setStatus(fileUri, status);
	}

	@Override
	public final void setFilePath(final String fileUri, final String filePath) {
		if (cache !=null)
			cache.setFilePath(fileUri, filePath);
	}

	@Override
	public final void setCached(final String fileUri,
			final boolean cacheState) {
		if (cache !=null)
			cache.setCached(fileUri, cacheState);
	}

	/**
	 * All broadcasts from this service carry CATEGORY_DEFAULT, so a receiving filter must list
	 * that category to match, as this service's own filters do.
	 */
	final void broadcastCancelled(final String file) {
		Intent i = new Intent();
		i.setAction("com.renmevex.laguindiamusic.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.renmevex.laguindiamusic.extra.FILENAME", file);
		sendBroadcast(i);
	}

	final void broadcastLoaded(final String file) {
		Intent i = new Intent();
		i.setAction("com.renmevex.laguindiamusic.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.renmevex.laguindiamusic.extra.FILENAME", file);
		sendBroadcast(i);
	}

	final void broadcastSaved(final String file) {
		Intent i = new Intent();
		i.setAction("com.renmevex.laguindiamusic.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.renmevex.laguindiamusic.extra.FILENAME", file);
		sendBroadcast(i);
	}
	
	/**
	 * Errors share one ERROR action and differ only in extras: this one adds ERROR_MESSAGE,
	 * broadcastFileError only names the FILE, and broadcastError sends an empty FILE.
	 */
	final void broadcastErrorMessage(final String file,final String error) {
		Intent i = new Intent();
		i.setAction("com.renmevex.laguindiamusic.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.renmevex.laguindiamusic.extra.ERROR_MESSAGE", error);
		i.putExtra("com.renmevex.laguindiamusic.extra.FILE", file);
		sendBroadcast(i);
	}

	final void broadcastFileError(final String file) {
		Intent i = new Intent();
		i.setAction("com.renmevex.laguindiamusic.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.renmevex.laguindiamusic.extra.FILE", file);
		sendBroadcast(i);
	}

	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.renmevex.laguindiamusic.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.renmevex.laguindiamusic.extra.FILE", "");
		sendBroadcast(i);
	}

	final void broadcastDownloading(final String fromUri, final String fileName) {
		Intent i = new Intent();
		i.setAction("com.renmevex.laguindiamusic.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.renmevex.laguindiamusic.extra.FROM_URI", fromUri);
		i.putExtra("com.renmevex.laguindiamusic.extra.TO_PATH", fileName);
		sendBroadcast(i);
	}

	final void broadcastDownloaded(final String fromUri, final String fileName,
			final boolean autoplay) {
		Intent i = new Intent();
		i.setAction("com.renmevex.laguindiamusic.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.renmevex.laguindiamusic.extra.FROM_URI", fromUri);
		i.putExtra("com.renmevex.laguindiamusic.extra.TO_PATH", fileName);
		i.putExtra("com.renmevex.laguindiamusic.extra.AUTOPLAY", autoplay);
		sendBroadcast(i);
	}

	final void broadcastDeleted(final String fromUri, final String fileName) {
		Intent i = new Intent();
		i.setAction("com.renmevex.laguindiamusic.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.renmevex.laguindiamusic.extra.FROM_URI", fromUri);
		i.putExtra("com.renmevex.laguindiamusic.extra.TO_PATH", fileName);
		sendBroadcast(i);
	}

	final void broadcastStatusChange(final String fileUri,
			final DownloadStatus status) {
		Intent i = new Intent();
		i.setAction("com.renmevex.laguindiamusic.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name string, not as the enum itself.
		i.putExtra("com.renmevex.laguindiamusic.extra.STATUS", status.name());
		i.putExtra("com.renmevex.laguindiamusic.extra.FILE", fileUri);
		sendBroadcast(i);
	}

	@Override
	public final boolean isCached(final String fileUri) {
		return cache!=null ? cache.isCached(fileUri): false;
	}

	@Override
	public final DownloadStatus getStatus(final String fileUri) {
		return cache != null ? cache.getStatus(fileUri) : DownloadStatus.NONE;
	}

	@Override
	public final boolean contains(final String fromUri) {
		return cache != null ? cache.contains(fromUri) : false;
	}

	@Override
	public final String getFilePath(final String fileUri) {
		return cache != null ? cache.getFilePath(fileUri) : "";
	}

	@Override
	public final String getLocalName(final String fromUri) {
		return cache != null ? cache.getLocalName(fromUri) : "";
	}

	@Override
	public final String createFilePath(final String fromUri) {
		return cache != null ? cache.createFilePath(fromUri) : "";
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Every bind returns a new LocalBinder around this instance.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// A null map or the shared EMPTY instance is replaced before the listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.setListener(new ServiceCacheListener(this));
		// Assigned on every creation, before any start command can reach the
		// NetworkState.isAvailable checks in downloadFile and deleteCachedFile.
		NetworkState.context = getApplicationContext();
		if (downloaderReceiver==null){
			final IntentFilter filter = new IntentFilter(
					"com.renmevex.laguindiamusic.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.renmevex.laguindiamusic.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.renmevex.laguindiamusic.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.renmevex.laguindiamusic.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver==null){
			final IntentFilter filter = new IntentFilter(
					"com.renmevex.laguindiamusic.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.renmevex.laguindiamusic.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.renmevex.laguindiamusic.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if (saverReceiver != null){
				registerAppReceiver(saverReceiver, filter);
				// The service starts with no save marked in flight; the same reset is done for
				// loading below, so the name guards in saveCache and loadFile begin from empty.
				saving=false;
				savingFile = "";
			}
		}
		if (loaderReceiver==null){
			final IntentFilter filter = new IntentFilter(
					"com.renmevex.laguindiamusic.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.renmevex.laguindiamusic.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.renmevex.laguindiamusic.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null){
				registerAppReceiver(loaderReceiver, filter);
				loading=false;
				loadingFile = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving=false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading=false;
			loadingFile = "";
		}
		// This save is issued after the saver receiver is unregistered and savingFile is reset, so
		// the equality guard cannot block it, and this instance never sees the SAVED reply. It
		// must come before cache is nulled, because saveCache returns early on a null cache.
		saveCache(loadedFile);
		if (cache != null)
			cache.setListener(null);
		// From here on every forwarding method returns its fallback value.
		cache=null;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		final String action = intent.getAction();
		// START and SET_ITEM are accepted but do nothing. A missing or empty FILENAME for
		// SAVE_CACHE or LOAD_CACHE falls back to one fixed cache file name.
		if (action.equals("com.renmevex.laguindiamusic.AudioCache.action.START")) {
		}
		else if (action.equals("com.renmevex.laguindiamusic.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.renmevex.laguindiamusic.extra.FILENAME"); 
			if (filename == null || filename.length()==0)
				filename = "com.renmevex.laguindiamusic_cache.dat";
			saveCache(filename);
		}
		else if (action.equals("com.renmevex.laguindiamusic.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.renmevex.laguindiamusic.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.renmevex.laguindiamusic.extra.FILENAME"); 
			if (filename == null || filename.length()==0)
				filename = "com.renmevex.laguindiamusic_cache.dat";
			loadFile(filename);
		}
		else if (action.equals("com.renmevex.laguindiamusic.AudioCache.action.DOWNLOAD")) {
			downloadFile(intent.getStringExtra("com.renmevex.laguindiamusic.extra.FROM_URI"),
					intent.getBooleanExtra("com.renmevex.laguindiamusic.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.renmevex.laguindiamusic.extra.AUTOPLAY", false));
		}
		else if (action.equals("com.renmevex.laguindiamusic.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.renmevex.laguindiamusic.extra.FROM_URI"));
		}
		// With START_NOT_STICKY the system does not recreate the service after its process is
		// killed unless a new start intent arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Starts AudioCacheLoader for the name and records it in loadingFile; AudioCacheLoaderReceiver
	 * then accepts only a result for that same name. A null or empty name, a null cache, or a
	 * repeat of the load in flight is ignored.
	 */
	final void loadFile(final String filename){
		if (filename==null || filename.length()<=0 || cache==null || filename.equals(loadingFile))
			return;
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.renmevex.laguindiamusic.extra.FILENAME", filename);
		loading=true;
		loadingFile = filename;
		startService(i);
		// if this file was pending, remove it
		if (filename.equals(pendingFile))
			pendingFile = "";
	}
	
	/**
	 * With nothing loaded the file is loaded directly. With a different file loaded, that file is
	 * saved first and the new name waits in pendingFile until AudioCacheSaverReceiver loads it.
	 * Asking for the already loaded name clears any pending switch.
	 */
	public final void switchFile(final String filename) {
		if (filename == null || filename.length()<=0)
			return;
		if (loadedFile == null || loadedFile.length()==0)
			// nothing loaded yet, load it directly
			loadFile(filename);
		else if (!filename.equals(loadedFile)) {
			// save the current cache first, the pending file is loaded afterwards
			pendingFile = filename;
			saveCache(loadedFile);
		}
		else
			pendingFile = "";
	}

	/**
	 * Only an entry in DOWNLOADING state leads to a CANCEL command for FileDownloader; every other
	 * state, QUEUED included, is left as it is.
	 */
	public final void cancelDownload(final String fromUri) {
		if (cache==null || fromUri == null || fromUri.length() <= 0)
			return;

		final DownloadStatus st = cache.getStatus(fromUri);
		if (st == DownloadStatus.QUEUED) {
			// queued downloads are not cancelled
		} else if (st == DownloadStatus.DOWNLOADING) {
			final Intent intent = new Intent(
					"com.renmevex.laguindiamusic.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.renmevex.laguindiamusic.extra.FROM_URI", fromUri);
			startService(intent);
		}
		// if not queued or downloading, ignore this, since it is not needed
	}

	/**
	 * Returns true when the file was found already cached or a download was handed to
	 * FileDownloader, and false for a null cache, a null or empty URI, or no network.
	 */
	public final boolean downloadFile(final String fromUri, final boolean overwrite,final boolean autoplay) {
		if (cache==null || fromUri == null || fromUri.length() <= 0 )
			return false;

		// if not overwriting and already cached, do not add to queue
		if (!overwrite && cache.isCached(fromUri)){
			final String filepath = cache.getFilePath(fromUri);
			// A cached entry whose file is missing on disk falls through and is downloaded again.
			final boolean fileExists = new File(filepath).exists();
			if (fileExists){
				cache.setStatus(fromUri, DownloadStatus.READY); // download ready
				// For this case ALREADY_IN_CACHE is sent instead of a DOWNLOADED broadcast, with
				// the stored path and the caller's autoplay flag.
				final Intent i = new Intent();
				i.setAction("com.renmevex.laguindiamusic.AudioCache.broadcast.ALREADY_IN_CACHE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.renmevex.laguindiamusic.extra.FROM_URI", fromUri);
				i.putExtra("com.renmevex.laguindiamusic.extra.TO_PATH", filepath);
				i.putExtra("com.renmevex.laguindiamusic.extra.AUTOPLAY", autoplay);
				sendBroadcast(i);
				return true;
			}
		}

		// Without a network the method returns before the entry's status is changed.
		if (!NetworkState.isAvailable()) {
			return false;
		}

		// The entry is marked QUEUED before the downloader is started; FileDownloaderReceiver
		// later moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
		cache.setStatus(fromUri, DownloadStatus.QUEUED);

		// make dirs if needed
		new File(cache.cacheDirectory()).mkdirs();

		// create the local file path
		final String filepath = cache.createFilePath(fromUri);

		// set the paths to item
		cache.setFilePath(fromUri, filepath);
		
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.renmevex.laguindiamusic.extra.FROM_URI", fromUri);
		// TO_PATH is read back from the cache instead of reusing filepath, so it is whatever the
		// store kept after setFilePath.
		intent.putExtra("com.renmevex.laguindiamusic.extra.TO_PATH", cache.getFilePath(fromUri));			
		intent.putExtra("com.renmevex.laguindiamusic.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.renmevex.laguindiamusic.extra.AUTOPLAY", autoplay);
		// The downloader is always told not to overwrite; the overwrite argument only decides
		// whether the cached-file shortcut above is taken.
		intent.putExtra("com.renmevex.laguindiamusic.extra.OVERWRITE", false);
		final ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra("com.renmevex.laguindiamusic.extra.UNACCEPTABLE_MIME_TYPES",unacceptable);		
		startService(intent);
		
		return true;
	}

	/**
	 * Returns false for a null cache, a null or empty URI, no network, or an entry that is not
	 * cached. It returns true otherwise, even when there was nothing on disk to remove.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cache==null || fromUri == null || fromUri.length() <= 0)
			return false;

		if (!NetworkState.isAvailable())
			return false;

		// if not cached then it can't be deleted, nothing to do
		if (!cache.isCached(fromUri))
			return false;

		final String filePath = cache.getFilePath(fromUri);
		// An entry with no recorded path counts as done, and its cached flag and status stay
		// unchanged.
		if (filePath == null || filePath.length() <= 0)
			return true;

		final File toDelete = new File(filePath);
		// A file already gone from disk is only marked uncached and READY, with no background
		// work.
		if (!toDelete.exists()){
			cache.setCached(fromUri, false);
			cache.setStatus(fromUri, DownloadStatus.READY);
			return true;
		}
		final DeleteCallback delCallback = new DeleteCallback(this, fromUri,
				filePath);
		final CacheDeleteTask serviceTask = new CacheDeleteTask(delCallback);

		// delete the file in the background
		serviceTask.execute(filePath);

		// The method returns without waiting for the task, so true means the deletion was started,
		// not that it finished.
		return true;
	}

}
