/*
 * Runs a background service that owns one current audio cache map and keeps it in step with helper
 * services that download, load, save and update cache files. Work is started with intents to those
 * helpers; their results come back as local broadcasts to four receivers registered in onCreate,
 * which update item status, count off downloads in activeDownloads and pendingDownloads, and
 * re-broadcast the outcome as AudioCache events. A static registry of maps by file name is shared
 * with other components. Unsaved changes are tracked by comparing lastUpdateTime with
 * lastSaveTime, and a save starts when the last counted download ends and again in onDestroy.
 */
package com.torvevio.koria2019;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.torvevio.koria2019.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the AudioCacheApi methods through the binder from onBind; started clients
 * use the actions handled in onStartCommand. Both paths act on the same cacheMap field.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Static, so it is shared by every instance and by any component calling getCacheMap. It stays
	 * null until the first registration with a non-empty name, and a ConcurrentHashMap is used
	 * because other components may read it while this service writes.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null or empty name does nothing. With a map the entry is added or replaced; with null it
	 * is removed, so registerCacheMap("a", m) followed by registerCacheMap("a", null) makes
	 * getCacheMap("a") return null.
	 */
	public static void registerCacheMap(@Nullable String filename, @Nullable AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
					return;
				}
				// No map given: forget the registered one
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Name of the file whose map is held in cacheMap; empty means none is set. Downloads are
	 * tagged with it, and FileDownloaderReceiver compares the tag with it to decide whether a
	 * result is current.
	 */
	@NonNull
	String currentFilename = "";
	/**
	 * Name of the save in flight. It is null until onCreate sets it to empty, and SAVED, CANCELLED
	 * and ERROR results for any other name are dropped.
	 */
	private String savingFilename;
	/**
	 * Name of the load in flight, used the same way as savingFilename for loader results; loadFile
	 * refuses to start a second load of the same name.
	 */
	private String loadingFilename;
	/**
	 * File queued to load once the running save ends; the saver and loader handlers clear it after
	 * loading it.
	 */
	@NonNull
	private String nextFilename = "";

	/**
	 * A save starts only while lastUpdateTime is newer than lastSaveTime; with an empty
	 * currentFilename startSaving does nothing.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFilename, cacheMap);
		}
	}

	/**
	 * Saves without checking for changes, as the SAVE_CACHE action does when ONLY_IF_CHANGED is
	 * not set.
	 */
	void save(@Nullable String filename) {
		startSaving(filename, cacheMap);
	}

	/**
	 * The intent carries only the file name, so the map is put in the static registry under that
	 * name first. A second request for the name already being saved is ignored; a different name
	 * replaces savingFilename, so results of the earlier save no longer match. saveStartTime is
	 * recorded here and later copied into lastSaveTime.
	 */
	private void startSaving(@Nullable String filename, @Nullable AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, cacheMap);
			intent.putExtra("com.torvevio.koria2019.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Non-null only between registration in onCreate and unregistration in onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;

	// Nested class to receive broadcasts from AudioCacheSaver
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.torvevio.koria2019.AudioCacheSaver.broadcast.SAVED")) {
					String filename = intent.getStringExtra("com.torvevio.koria2019.extra.FILENAME");
					// Results for any name other than the one being saved are ignored.
					// lastSaveTime is what hasUnsavedChanges compares against; it takes the time the
					// save started, so changes made while it ran still count as unsaved. A queued
					// next file is loaded only after the save has ended.
					if (filename != null && filename.equals(savingFilename)) {
						lastSaveTime = saveStartTime;
						broadcastSaved(filename);
						savingFilename = "";
						if (nextFilename != null && nextFilename.length() > 0) {
							loadFile(nextFilename);
							nextFilename = "";
						}
					}
				} else if (action.equals("com.torvevio.koria2019.AudioCacheSaver.broadcast.CANCELLED")) {
					// Unlike SAVED, lastSaveTime is left alone, so the changes still count as
					// unsaved and the next saveIfChanged tries again.
					String filename = intent.getStringExtra("com.torvevio.koria2019.extra.FILENAME");
					if (filename != null && filename.equals(savingFilename)) {
						broadcastCancelled(filename);
						savingFilename = "";
						if (nextFilename != null && nextFilename.length() > 0) {
							loadFile(nextFilename);
							nextFilename = "";
						}
					}
				} else if (action.equals("com.torvevio.koria2019.AudioCacheSaver.broadcast.ERROR")) {
					// Reports a generic error with an empty FILE extra; lastSaveTime is again left
					// unchanged.
					String filename = intent.getStringExtra("com.torvevio.koria2019.extra.FILENAME");
					if (filename != null && filename.equals(savingFilename)) {
						broadcastError();
						savingFilename = "";
						if (nextFilename != null && nextFilename.length() > 0) {
							loadFile(nextFilename);
							nextFilename = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Non-null only while registered with broadcastManager.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	// Nested class to receive broadcasts from FileDownloader
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioFilename = intent.getStringExtra("com.torvevio.koria2019.extra.AUDIO_CACHE_FILENAME");
			// A result counts as current only when the download was tagged with the file that is
			// current now. A result tagged with another file still touches this map when the key
			// has an entry here.
			boolean isCurrent = (audioFilename != null && audioFilename.equals(currentFilename));
			if (action != null) {
				if ("com.torvevio.koria2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
					String key = intent.getStringExtra("com.torvevio.koria2019.extra.FROM_URI");
					if (key != null && key.length() > 0) {
						// startDownload already put the key in pendingDownloads; the set ignores
						// the duplicate, so a DOWNLOADING broadcast never counts a download twice.
						if (isCurrent || cacheMap.hasEntry(key)) {
							String path = intent.getStringExtra("com.torvevio.koria2019.extra.TO_PATH");
							cacheMap.setStatus(key, ItemStatus.DOWNLOADING);
							addPendingDownload(key);
							broadcastDownloading(key, path);
						}
					}
				}

				if ("com.torvevio.koria2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
					String key = intent.getStringExtra("com.torvevio.koria2019.extra.FROM_URI");
					if (key != null && key.length() > 0) {
						if (isCurrent || cacheMap.hasEntry(key)) {
							String path = intent.getStringExtra("com.torvevio.koria2019.extra.TO_PATH");
							cacheMap.setAvailable(key, true);
							cacheMap.setStatus(key, ItemStatus.DOWNLOADED);
							// The autoplay PendingIntent travels with the download and is fired
							// here once the file is in place.
							if (intent.getBooleanExtra("com.torvevio.koria2019.extra.AUTOPLAY", false)) {
								PendingIntent pi = intent.getParcelableExtra("com.torvevio.koria2019.extra.AUTOPLAY_INTENT");
								if (pi != null) {
									try {
										pi.send();
									} catch (PendingIntent.CanceledException ex) {
										// autoplay target is gone, ignore
									}
								}
							}
							// Read before the key is removed, because isPendingDownload returns
							// false once it is gone.
							boolean mainDownload = (isCurrent || isPendingDownload(key));
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							broadcastDownloaded(key, path);
							// Only downloads counted in activeDownloads are counted off. The clamp
							// at zero keeps stray results from driving it negative. Example: two
							// downloads give 2; the first result leaves 1, and the second reaches
							// 0, starts a save if anything changed and removes the foreground
							// notification.
							if (mainDownload) {
								activeDownloads--;
								if (activeDownloads <= 0) {
									activeDownloads = 0;
									saveIfChanged();
									stopForeground(true);
								}
							}
						}
						// This runs even when the first block also ran, so a key with an entry in
						// this map but tagged with another file updates both. All original extras
						// are copied, and file name, key and path are then set under the names
						// AudioCacheUpdater is sent.
						if (!isCurrent) {
							// The download belongs to another cache file: let AudioCacheUpdater record it there
							String path = intent.getStringExtra("com.torvevio.koria2019.extra.TO_PATH");
							if (audioFilename != null && !audioFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
								Intent updateIntent = new Intent("com.torvevio.koria2019.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
								if (intent != null) {
									updateIntent.putExtras(intent.getExtras());
								}
								updateIntent.putExtra("com.torvevio.koria2019.extra.AUDIO_CACHE_FILENAME", audioFilename);
								updateIntent.putExtra("com.torvevio.koria2019.extra.KEY", key);
								updateIntent.putExtra("com.torvevio.koria2019.extra.PATH", path);
								ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
							}
						}
					}
				}

				// Unlike DOWNLOADING and DOWNLOADED, progress only redraws the notification; the
				// map is not touched.
				if ("com.torvevio.koria2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
					String key = intent.getStringExtra("com.torvevio.koria2019.extra.FROM_URI");
					if (key != null && key.length() > 0 && (isCurrent || cacheMap.hasEntry(key))) {
						long bytesRead = intent.getLongExtra("com.torvevio.koria2019.extra.PROGRESS_BYTES", 0);
						long bytesTotal = intent.getLongExtra("com.torvevio.koria2019.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.torvevio.koria2019.extra.TO_PATH");
						String fileName = "";
						if (toPath != null) {
							// Keeps only the last path segment, trying '/' first and then '\\'.
							// Example: "/data/x/abc.mp3" gives "abc.mp3"; a path with neither
							// separator is shown whole, and a null path gives an empty text.
							int i = toPath.lastIndexOf('/');
							fileName = toPath;
							if (i < 0) {
								i = fileName.lastIndexOf('\\');
							}
							if (i >= 0) {
								++i;
								fileName = fileName.substring(i);
							}
						}
						Notification notification = getNotificationBuilder().setContentText(fileName)
								.setProgress((int) bytesTotal, (int) bytesRead, false).build();
						// Uses the same id as startForeground, so the foreground notification is
						// updated in place rather than a second one being posted.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}

				if ("com.torvevio.koria2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
					String key = intent.getStringExtra("com.torvevio.koria2019.extra.FROM_URI");
					if (key != null && key.length() > 0 && (isCurrent || cacheMap.hasEntry(key) || isPendingDownload(key))) {
						// A download still pending from a previous current file is counted off
						// without adding its key to this map.
						if (isCurrent || cacheMap.hasEntry(key)) {
							cacheMap.setStatus(key, ItemStatus.CANCELLED);
						}
						// Read before removal, as in the DOWNLOADED branch.
						boolean mainDownload = (isCurrent || isPendingDownload(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (mainDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}

				if ("com.torvevio.koria2019.FileDownloader.broadcast.ERROR".equals(action)) {
					String key = intent.getStringExtra("com.torvevio.koria2019.extra.FROM_URI");
					if (key != null && key.length() > 0 && (isCurrent || cacheMap.hasEntry(key) || isPendingDownload(key))) {
						if (isCurrent || cacheMap.hasEntry(key)) {
							cacheMap.setStatus(key, ItemStatus.ERROR);
						}
						String errorMsg = intent.getStringExtra("com.torvevio.koria2019.extra.ERROR_MESSAGE");
						// Reports the key with the message when one is given, otherwise a generic
						// error with an empty FILE extra.
						if (errorMsg != null && errorMsg.length() > 0) {
							broadcastError(key, errorMsg);
						} else {
							broadcastError();
						}
						boolean mainDownload = (isCurrent || isPendingDownload(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (mainDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives the results of the SET_DOWNLOADED requests forwarded above. Only keys still in
	 * pendingDownloads are counted off, and each branch returns, so one broadcast is handled at
	 * most once.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if ("com.torvevio.koria2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
					String key = intent.getStringExtra("com.torvevio.koria2019.extra.KEY");
					if (key != null && key.length() > 0) {
						String path = intent.getStringExtra("com.torvevio.koria2019.extra.PATH");
						if (intent.getBooleanExtra("com.torvevio.koria2019.extra.AUTOPLAY", false)) {
							PendingIntent pi = intent.getParcelableExtra("com.torvevio.koria2019.extra.AUTOPLAY_INTENT");
							if (pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException ex) {
									// autoplay target is gone, ignore
								}
							}
						}
						// A true result guarantees pendingDownloads is non-null, which the remove
						// call below relies on.
						boolean mainDownload = isPendingDownload(key);
						if (mainDownload) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// The DOWNLOADED event goes out even when the key was not pending; only
						// the counting depends on it.
						broadcastDownloaded(key, path);
						if (mainDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					return;
				}
				// Cancel and error results from the updater only count the download off; no event
				// is re-broadcast for them.
				if ("com.torvevio.koria2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
					String key = intent.getStringExtra("com.torvevio.koria2019.extra.KEY");
					if (key != null && key.length() > 0) {
						boolean mainDownload = isPendingDownload(key);
						if (mainDownload) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					return;
				}
				if ("com.torvevio.koria2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
					String key = intent.getStringExtra("com.torvevio.koria2019.extra.KEY");
					if (key != null && key.length() > 0) {
						boolean mainDownload = isPendingDownload(key);
						if (mainDownload) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * Non-null only while registered with broadcastManager.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Reads the "notfound_" flag that markNotFound writes to the private "AudioCacheService"
	 * preferences; an empty name or a missing flag gives false.
	 */
	static boolean wasNotFound(@NonNull Context context, @NonNull String filename) {
		if (filename.length() > 0) {
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				return sharedPrefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	// Nested class to receive broadcasts from AudioCacheLoader
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				// A LOADED result takes one of three paths: a merge load is folded into the
				// current map, a load of the current file makes its map current, and any other
				// matching load only clears loadingFilename.
				if ("com.torvevio.koria2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
					String filename = intent.getStringExtra("com.torvevio.koria2019.extra.FILENAME");
					if (filename != null && filename.length() > 0) {
						if (intent.getBooleanExtra("com.torvevio.koria2019.extra.MERGE_AND_DELETE", false)) {
							// lastUpdateTime is moved forward only after a successful merge, which
							// makes hasUnsavedChanges true, so the merged entries are written by
							// the next saveIfChanged.
							if (mergeCacheMap(filename)) {
								lastUpdateTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						} else if (filename.equals(currentFilename)) {
							// Adopts the map registered under the name and, with sync true, passes
							// it the previous map through mergeFrom. If no map is registered under
							// the name, setCurrentFile starts a fresh load instead.
							setCurrentFile(filename, true);
							if (filename.equals(nextFilename)) {
								nextFilename = "";
							}

							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						} else if (filename.equals(loadingFilename)) {
							// The map stays registered under its name; setCurrentFile adopts it.
							loadingFilename = "";
						}
					}
				} else if ("com.torvevio.koria2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
					String filename = intent.getStringExtra("com.torvevio.koria2019.extra.FILENAME");
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastCancelled(filename);
						loadingFilename = "";
					}
				} else if ("com.torvevio.koria2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
					String filename = intent.getStringExtra("com.torvevio.koria2019.extra.FILENAME");
					// For a merge load a missing file is only remembered, so wasNotFound reports
					// it later; no error event is sent.
					if (intent.getBooleanExtra("com.torvevio.koria2019.extra.MERGE_AND_DELETE", false)) {
						markNotFound(AudioCacheService.this, filename);
					} else if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				} else if ("com.torvevio.koria2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
					String filename = intent.getStringExtra("com.torvevio.koria2019.extra.FILENAME");
					// Errors of merge loads are dropped without any event.
					if (!intent.getBooleanExtra("com.torvevio.koria2019.extra.MERGE_AND_DELETE", false)
							&& filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	// Merges the loaded cache map of another file into the current one, then deletes that file
	private boolean mergeCacheMap(@Nullable String filename) {
		// Nothing happens when the name is the current file or no map is registered under it, and
		// false is returned.
		if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
			AudioCacheMap otherCacheMap = getCacheMap(filename);
			if (otherCacheMap != null) {
				// Listeners are attached before the map is adopted, so its status changes and
				// deletions reach this service's broadcasts.
				otherCacheMap.deleteListener = deleteListener;
				otherCacheMap.statusListener = statusBroadcaster;
				if (otherCacheMap != cacheMap && cacheMap != null) {
					otherCacheMap.mergeFrom(cacheMap);
				}
				// The loaded map replaces the current one and is registered under the current
				// name, so readers of the registry now find it there.
				cacheMap = otherCacheMap;
				registerCacheMap(currentFilename, cacheMap);

				// getFileStreamPath resolves the name inside the app's private files directory;
				// the file is deleted in the background only if it exists.
				File file = getFileStreamPath(filename);
				String path = file.getAbsolutePath();
				if (file.exists()) {
					new FileDeleteTask(fileDeleted -> {
						// nothing to do once the merged file is gone
					}).execute(path);
				}
				// Flagging the file as not found and removing its registry entry leaves the
				// adopted map reachable only under the current name.
				markNotFound(this, filename);
				if (filename != null && filename.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(filename);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * apply() writes the flag in the background; a null or empty name is ignored.
	 */
	private static void markNotFound(@NonNull Context context, @Nullable String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Given to every map this service holds. A failed deletion becomes an error event for the key,
	 * with a message formatted from a string resource and the path.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = (key, path, deleted) -> {
		if (deleted) {
			broadcastDeleted(key, path);
		} else {
			broadcastError(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Created at field initialisation, before onCreate attaches statusBroadcaster to it; onDestroy
	 * sets it to null, after which the API methods return their defaults.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Each status change moves lastUpdateTime forward, which is what marks the map as unsaved,
	 * then sends the STATUS_CHANGE event and forwards the change to statusListener when one is
	 * set.
	 */
	private AudioCacheApi.StatusListener statusBroadcaster = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(@NonNull String filename, @NonNull ItemStatus status) {
			lastUpdateTime = System.currentTimeMillis();
			broadcastStatusChange(filename, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(filename, status);
			}
		}
	};
	private StatusListener statusListener;
	/**
	 * Milliseconds from System.currentTimeMillis; hasUnsavedChanges compares lastUpdateTime with
	 * lastSaveTime.
	 */
	private long lastUpdateTime;
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Downloads holding the foreground notification: raised in startDownload, lowered by the
	 * receivers, and held at zero or above.
	 */
	private int activeDownloads;
	/**
	 * Keys of downloads in flight. Each removal sets it back to null once it is empty, so null
	 * means none are pending.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Every event goes through LocalBroadcastManager with the DEFAULT category, so only receivers
	 * inside this app get them.
	 */
	void broadcastSaved(@NonNull String filename) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.koria2019.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.koria2019.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(@NonNull String filename) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.koria2019.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.koria2019.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * ArraySet ignores duplicates, so adding a key that is already pending changes nothing.
	 */
	private void addPendingDownload(@NonNull String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * False for a null key or when nothing is pending.
	 */
	boolean isPendingDownload(@Nullable String key) {
		if (pendingDownloads != null && key != null && pendingDownloads.contains(key)) {
			return true;
		}
		return false;
	}

	/**
	 * The item key goes in the FILE extra and the status as its enum name string.
	 */
	void broadcastStatusChange(@NonNull String key, @NonNull ItemStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.koria2019.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.koria2019.extra.STATUS", status.name());
		intent.putExtra("com.torvevio.koria2019.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(@NonNull String key, @Nullable String path) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.koria2019.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.koria2019.extra.FROM_URI", key);
		intent.putExtra("com.torvevio.koria2019.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(@NonNull String key, @Nullable String path) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.koria2019.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.koria2019.extra.FROM_URI", key);
		intent.putExtra("com.torvevio.koria2019.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when startDownload finds the file already on disk, instead of starting a download.
	 */
	void broadcastAlreadyInCache(@NonNull String key, @NonNull String path) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.koria2019.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.koria2019.extra.FROM_URI", key);
		intent.putExtra("com.torvevio.koria2019.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(@NonNull String filename) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.koria2019.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.koria2019.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error for one item with a readable message; the other two overloads leave out the message
	 * and send either an empty FILE or the given one.
	 */
	void broadcastError(@NonNull String key, @NonNull String errorMsg) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.koria2019.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.koria2019.extra.ERROR_MESSAGE", errorMsg);
		intent.putExtra("com.torvevio.koria2019.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.koria2019.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.koria2019.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastError(@NonNull String file) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.koria2019.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.koria2019.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(@NonNull String key, @NonNull String path) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.koria2019.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.koria2019.extra.FROM_URI", key);
		intent.putExtra("com.torvevio.koria2019.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * With no map registered under the name, a new empty map is registered and a load is started.
	 * currentFilename is set at the end on both paths, so when the LOADED result for it arrives
	 * the loader receiver takes its current-file branch. With sync, the registered map gets the
	 * old current map through mergeFrom.
	 */
	void setCurrentFile(@NonNull String filename, boolean sync) {
		AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
		if (cache == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusBroadcaster;
			registerCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusBroadcaster;
			// Merge if asked
			if (sync && cacheMap != null && cache != cacheMap) {
				cache.mergeFrom(cacheMap);
			}
			cacheMap = cache;
		}
		currentFilename = filename;
	}


	/**
	 * Only the registry entry is dropped; cacheMap is not changed.
	 */
	void closeCache(String filename) {
		registerCacheMap(filename, null);
	}

	/**
	 * A second request for the name already loading is ignored, and a null or empty name does
	 * nothing. The loader is started with startService, not as a foreground service, and
	 * nextFilename is cleared when it names this file.
	 */
	void loadFile(@Nullable String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.torvevio.koria2019.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(nextFilename)) {
				nextFilename = "";
			}
		}
	}

	/**
	 * Returning true makes the system call onRebind when a client binds again after every client
	 * has unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when FILENAME is missing or empty.
	 * With ONLY_IF_CHANGED set, a save runs only while hasUnsavedChanges holds. START_NOT_STICKY
	 * means the system does not restart the service on its own after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.torvevio.koria2019.AudioCache.action.START")) {
			// nothing to do, the service is running now
		} else if (action.equals("com.torvevio.koria2019.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.torvevio.koria2019.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			if (!intent.getBooleanExtra("com.torvevio.koria2019.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				save(filename);
			}
		} else if (action.equals("com.torvevio.koria2019.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.torvevio.koria2019.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadFile(filename);
		} else if (action.equals("com.torvevio.koria2019.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.torvevio.koria2019.AudioCache.action.DOWNLOAD")) {
			startDownload(intent.getStringExtra("com.torvevio.koria2019.extra.FROM_URI"),
					intent.getBooleanExtra("com.torvevio.koria2019.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.torvevio.koria2019.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.torvevio.koria2019.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.torvevio.koria2019.AudioCache.action.DELETE")) {
			delete(intent.getStringExtra("com.torvevio.koria2019.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	/**
	 * Each bind gets a new LocalBinder built around this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Client binding to service
		return new LocalBinder<>(this);
	}

	/* SERVICE CALLS FOR LOCAL (ACTIVITY TO SERVICE) USE */

	@Override
	public String getFilePath(@NonNull String key) {
		// Returns an empty path when no map is held, as after onDestroy.
		if (cacheMap != null) {
			return cacheMap.getFilePath(key);
		}
		return "";
	}

	@Override
	public boolean hasItem(@NonNull String key) {
		if (cacheMap != null) {
			return cacheMap.hasEntry(key);
		}
		return false;
	}

	@Override
	public boolean isCached(@NonNull String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	@NonNull
	@Override
	public CacheItem getItem(@NonNull String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	/**
	 * Same as startDownload with overwrite and autoplay off and no autoplay intent.
	 */
	@Override
	public boolean download(@NonNull String key) {
		return startDownload(key, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, already cached with an existing file, or a
	 * download was started. Returns false for a missing map, empty key or no connectivity.
	 */
	public boolean startDownload(@Nullable String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// This runs before the map and key checks, so a key that is already pending returns true
		// without touching the map.
		if (isPendingDownload(key)) {
			// already downloading
			return true;
		}
		if (cacheMap != null && key != null && key.length() > 0) {
			// Being cached is not enough: when the recorded file is gone from disk the code falls
			// through and downloads again.
			if (!overwrite && cacheMap.isCached(key)) {
				String path = cacheMap.getFilePath(key);
				File file = new File(path);
				if (file.exists()) {
					cacheMap.setStatus(key, ItemStatus.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
			// Without connectivity it returns false and leaves the status unchanged.
			if (ConnectivityChecker.isConnected()) {
				cacheMap.setStatus(key, ItemStatus.QUEUED);
				new File(cacheMap.getDirectory()).mkdirs();
				// The new file path is stored in the map before the intent reads it back for
				// TO_PATH.
				String newName = cacheMap.newFilename(key);
				cacheMap.setFilePath(key, newName);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.torvevio.koria2019.extra.FROM_URI", key);
				intent.putExtra("com.torvevio.koria2019.extra.TO_PATH", cacheMap.getFilePath(key));
				intent.putExtra("com.torvevio.koria2019.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.torvevio.koria2019.extra.AUTOPLAY", autoplay);
				// Tags the download with the file current now; the receivers compare this tag to
				// tell current results from those of an earlier file.
				intent.putExtra("com.torvevio.koria2019.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.torvevio.koria2019.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.torvevio.koria2019.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.torvevio.koria2019.extra.OVERWRITE", overwrite);
				// text/html responses are rejected.
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.torvevio.koria2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

				startService(intent);
				final Notification notification = getNotificationBuilder().setContentText("").build();
				// The count rises before startForeground shows the notification that the PROGRESS
				// branch later updates under the same id.
				++activeDownloads;
				startForeground(R.id.audio_download_notification, notification);

				addPendingDownload(key);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean delete(@Nullable String key) {
		// Returns false for an empty key, when there is no connectivity, or when the key is not
		// cached, and true otherwise. An existing file is deleted in the background and the map is
		// updated only when that succeeds. A recorded file that is already gone is marked
		// unavailable at once, and an empty path returns true with no change.
		if (cacheMap != null && key != null && key.length() > 0) {
			if (ConnectivityChecker.isConnected()) {
				if (cacheMap.isCached(key)) {
					String path = cacheMap.getFilePath(key);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							new FileDeleteTask(fileDeleted -> {
								if (fileDeleted) {
									cacheMap.setAvailable(key, false);
									cacheMap.setStatus(key, ItemStatus.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastError(key, getString(R.string.unable_to_delete_file, path));
								}
							}).execute(path);
							return true;
						}
						cacheMap.setAvailable(key, false);
						cacheMap.setStatus(key, ItemStatus.READY);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The setters pass straight to the map; status changes reach listeners through
	 * statusBroadcaster.
	 */
	@Override
	public void setItemStatus(@NonNull String key, @NonNull ItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public void setItemProgress(@NonNull String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public void setItemAvailable(@NonNull String key, boolean available) {
		if (cacheMap != null) {
			cacheMap.setAvailable(key, available);
		}
	}

	/* INTERNALS */

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Built once and reused, so each PROGRESS update changes the same builder. It uses the
	 * "audio_cache" channel that onCreate creates on Android 8.0 and later.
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

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first: every receiver registration below and every broadcast method use
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel has to exist before any notification is posted on Android 8.0 and later; low
		// importance, no badge, lights or vibration, hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A null map or the shared EMPTY_MAP is replaced, so statusListener is never set on the
		// shared empty instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusBroadcaster;

		// Each receiver is registered at most once, guarded by its null field. Registering the
		// saver and loader receivers also resets savingFilename and loadingFilename to empty, so
		// no earlier name counts as in flight.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.koria2019.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.torvevio.koria2019.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.torvevio.koria2019.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.torvevio.koria2019.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.torvevio.koria2019.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.koria2019.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.torvevio.koria2019.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.torvevio.koria2019.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.koria2019.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.torvevio.koria2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.torvevio.koria2019.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.torvevio.koria2019.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.koria2019.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.torvevio.koria2019.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.torvevio.koria2019.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Non-null only while registered with broadcastManager.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Set in onCreate; it is used by the broadcast methods and by receiver registration.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Example: a change at time 1000 during a save that started at 900 leaves lastSaveTime at 900
	 * after SAVED, so this still returns true.
	 */
	private boolean hasUnsavedChanges() {
		return (lastUpdateTime > lastSaveTime);
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no helper results reach this service during shutdown. A
		// save started by saveIfChanged below finishes without this service hearing its SAVED
		// broadcast.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map may still be in the static registry, so its listeners are detached to stop it
		// calling back into this service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

}
