package com.quanetia.trainchinese.shared.utils;

import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformDialogs;
import com.quanetia.trainchinese.platform.TCPlatformFileUtils;
import com.quanetia.trainchinese.platform.TCPlatformLog;
import com.quanetia.trainchinese.platform.TCPlatformPreferences;
import com.quanetia.trainchinese.ru.R;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.model.TCVersionedAsset;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TCVersionedAssetManager {
	
	public static final int LOCATION_UNKNOWN = -1;
	public static final int LOCATION_INTERNAL_STORAGE = 0;
	public static final int LOCATION_EXTERNAL_STORAGE = 1;
	
	/**
	 * Extension stripped from archive names to form the final path, so 'aaa.mp3' -> 'aaa'.
	 */
	public static final String ARCHIVE_EXTENSION = ".mp3";
	
	private static final String APPROXIMATE_TOTAL_SPACE_REQUIRED = "60MB";
	
	public interface TCVersionedAssetManagerListener
	{
		public void onFinishedUpdatingAssets(List<TCVersionedAsset> successfulAssets, List<TCVersionedAsset> failedAssets, int location);
	}
	
	private static final String LOG_TAG = "TCVersionedAssetManager";
	
	private static TCPlatformPreferences prefs;	
	private static TCPlatformPreferences.Editor prefsEditor;
	
	private static final String FILE_SEPERATOR = "/";
	

	/**
	 * Automatically loads to whatever location the user's preferences dictate.
	 * 
	 * If a given asset's final assumed path does not exist, or its version is out of date, 
	 * the asset will be updated by extracting the file at the path given by getPathToAsset.
	 * 
	 * If showDialogs is set to true, a dialog will ask whether another storage medium should
	 * be used in case of failure. Otherwise, the failure is reported to the user and the listener.
	 * 
	 * Assets that need updating are extracted behind a progress dialog.
	 * If the assets are up-to-date, the listener will be triggered immediately.
	 */
	public static void loadAndUpdateAssets(final TCPlatformContext context, final TCVersionedAssetManagerListener listener, boolean showDialogs, final TCVersionedAsset ... assets) throws TCInvalidLocationException
	{
		// Get the storage medium the user's preferences say we should use.
		TCUser shared = TCUser.getShared(context);
		final int location;
		// The location comes from the user setting only; it does not check whether external
		// storage is mounted, which the overload below handles.
		if ( shared.getUseExternalStorage() ) {
			location = LOCATION_EXTERNAL_STORAGE;
		} else {
			location = LOCATION_INTERNAL_STORAGE;
		}
		loadAndUpdateAssets(context, location, listener, showDialogs, assets);
	}	
	
	/**
	 * Loads the versioned asset archives to a specified storage location.
	 * The assets are implicitly set to exist at the specified location.
	 * 
	 * This makes it possible to override the user preference without overwriting the
	 * preferred storage medium.
	 */
	public static void loadAndUpdateAssets(final TCPlatformContext context, final int location, final TCVersionedAssetManagerListener listener, boolean showDialogs, final TCVersionedAsset ... assets) throws TCInvalidLocationException
	{
		final List<TCVersionedAsset> assetsToUpdate;
		assetsToUpdate = new ArrayList<>();
		
		// Free space at the target location.
		long availableBytes;
		switch (location) {
		case LOCATION_EXTERNAL_STORAGE:
			if (!TCPlatformFileUtils.externalStorageAvailableAndWriteable()) {
				if (showDialogs) {
					TCPlatformDialogs.confirm(context, context.getString(R.string.app_name), context.getString(R.string.asset_no_card, APPROXIMATE_TOTAL_SPACE_REQUIRED), new TCPlatformDialogs.OnYesNoListener() {
						@Override
						public void onYes() {
							try {
								// Internal storage is offered as the fallback, and the retry
								// disables dialogs so only one prompt is ever shown.
								loadAndUpdateAssets(context, LOCATION_INTERNAL_STORAGE, listener, false, assets);
							} catch (TCInvalidLocationException e) {
								// Cannot happen: the location passed is valid.
							}
						}

						@Override
						public void onNo() {
							informFailure(context);
							listener.onFinishedUpdatingAssets(new ArrayList<TCVersionedAsset>(), Arrays.asList(assets), location);
						}
					}).show();
				} else {
					informFailure(context);
					listener.onFinishedUpdatingAssets(new ArrayList<TCVersionedAsset>(), Arrays.asList(assets), location);
				}
				// Every branch above has already told the listener, so continuing would report
				// twice.
				return;
			}
			availableBytes = TCPlatformFileUtils.freeExternalSpace();
			break;
		case LOCATION_INTERNAL_STORAGE:
			availableBytes = TCPlatformFileUtils.freeInternalSpace();
			break;
		default:
			throw new TCInvalidLocationException();
		}
		
		// Count the space needed to update all assets.
		long spaceNeeded = 0;
		for (TCVersionedAsset asset : assets) {
			// Records are keyed by the asset's archive path plus "-version" or "-location", so two
			// assets sharing a path share one record. A missing version reads as "", which never
			// equals a real latest version, so a first run always updates.
			final boolean correctVersion = getVersionFromPrefs(context, asset).equals(asset.getLatestVersion());
			final boolean correctLocation = getLocationFromPrefs(context, asset) == location;
			
			TCPlatformLog.w(LOG_TAG, "(( Asset: " + asset.getClass().getSimpleName() + " (v. " + asset.getLatestVersion() + ") { correctVersion: " + correctVersion + "; correctLocation = " + correctLocation + " ))");
			
			boolean predetermined;

			if (correctVersion && correctLocation) {
				// This version is up-to-date and resides at the requested location.
				// Now, see if it finished initializing on some device run.
				
				final String finalPath = getFinalPathForAsset(context, asset, location);
				// Even with matching version and location, the asset is reused only if it accepts
				// the final path now; otherwise it joins the update list like an out-of-date
				// asset.
				predetermined = asset.finalPathDeterminedOrChanged(context, finalPath);
				if (!predetermined) {
					TCPlatformLog.e(LOG_TAG, "[[ ERROR: ASSET FAILED TO LOAD: " + finalPath + " ]]");
				}
			} else {
				// This asset needs to be (re-)created no matter what.
				predetermined = false;
			}
			if (!predetermined) {
				// Update the out-of-date version.
				assetsToUpdate.add(asset);
				// Space is summed only for assets that will be rewritten. For example, two stale
				// assets of 20MB and 15MB need 35MB, however many up-to-date assets were passed.
				spaceNeeded += asset.getApproximateFinalSize();
			}
		}
		
		// Close up shop. We're done with these.
		closePrefs();
		
		if (assetsToUpdate.isEmpty()) {
			// Everything is ready in the locations we expect and need it.
			TCPlatformLog.w(LOG_TAG, "(( Assets are up-to-date. ))");
			listener.onFinishedUpdatingAssets(Arrays.asList(assets), new ArrayList<TCVersionedAsset>(), location);
			return;
		}
		// The check is skipped when nothing needs updating, so a full disk never blocks assets
		// that are already in place.
		if (availableBytes < spaceNeeded) {
			if (!showDialogs) {
				informFailure(context);
				listener.onFinishedUpdatingAssets(new ArrayList<TCVersionedAsset>(), Arrays.asList(assets), location);
				return;
			}
			final String message;
			final int alternativeLocation;
			switch (location) {
			case LOCATION_INTERNAL_STORAGE:
				message = context.getString(R.string.asset_no_phone_space, APPROXIMATE_TOTAL_SPACE_REQUIRED);
				alternativeLocation = LOCATION_EXTERNAL_STORAGE;
				break;
			case LOCATION_EXTERNAL_STORAGE:
				message = context.getString(R.string.asset_no_card_space, APPROXIMATE_TOTAL_SPACE_REQUIRED);
				alternativeLocation = LOCATION_INTERNAL_STORAGE;
				break;
			default:
				// Unreachable in practice, because the first switch has already thrown for any
				// other location.
				return;
			}
			TCPlatformDialogs.confirm(context, context.getString(R.string.app_name), message, new TCPlatformDialogs.OnYesNoListener() {
				@Override
				public void onYes() {
					try {
						// Retrying passes showDialogs as false, so a second shortage reports
						// failure instead of offering to switch back again.
						loadAndUpdateAssets(context, alternativeLocation, listener, false, assets);
					} catch (TCInvalidLocationException e) {
						// Cannot happen: the location passed is valid.
					}
				}

				@Override
				public void onNo() {
					informFailure(context);
					listener.onFinishedUpdatingAssets(new ArrayList<TCVersionedAsset>(), Arrays.asList(assets), location);
				}
			}).show();
			return;
		}
		final TCVersionedAsset[] assetsArray = assetsToUpdate.toArray(new TCVersionedAsset[0]);
		
		final List<TCVersionedAsset> success = new ArrayList<>();
		final List<TCVersionedAsset> failure = new ArrayList<>();
		
		// Extract the assets on a background task.
		// This may take a while, so it's best to do it off-thread.
		TCPlatformDialogs.progressWithBackgroundTask(context, context.getString(R.string.first_preparing), new TCPlatformDialogs.OnTaskListener<Boolean>()
			{
	
				@Override
				public Boolean taskInBackground(TCPlatformContext context) {
					
					int alternativeLocation;
					switch (location) {
					case LOCATION_INTERNAL_STORAGE:
						alternativeLocation = LOCATION_EXTERNAL_STORAGE;
						break;
					case LOCATION_EXTERNAL_STORAGE:
						alternativeLocation = LOCATION_INTERNAL_STORAGE;
						break;
					default:
						// With an unknown location the alternative path comes back null, and the
						// null check below skips the second delete.
						alternativeLocation = LOCATION_UNKNOWN;
					}
					
					// Loop through all the assets to update.
					for (TCVersionedAsset asset : assetsArray) {
						
						// Calculate all file paths
						final String pathToEntity = getFinalPathForAsset(context, asset, location);
						TCPlatformLog.w(LOG_TAG, "(( Will extract or copy asset to: " + pathToEntity + " ))");
						
						// Remove (this location)
						TCFileUtils.deleteFileOrDirectory(new File(pathToEntity));
						// Remove (alternative location)
						String altPathToEntity = getFinalPathForAsset(context, asset, alternativeLocation);
						if (altPathToEntity != null) TCFileUtils.deleteFileOrDirectory(new File(altPathToEntity));
						
						// Unpack or copy in the asset.
						if (pathToEntity.endsWith(FILE_SEPERATOR)) {
														
							TCPlatformLog.w(LOG_TAG, "(( EXTRACTING ))");
							
							// create the directory
							if (!new File(pathToEntity).mkdirs()) {
								TCPlatformLog.w(LOG_TAG, "[[ WARNING: couldn't force path at: " + pathToEntity + " ]]");
							}
							
							// extract the asset
							try {
								TCFileUtils.inflateCompressedTarStream(TCPlatformFileUtils.openInputStreamToAsset(context, asset.getPathToAsset()), pathToEntity);
							} catch (Exception e) {
								TCPlatformLog.e(LOG_TAG, "<< ERROR INFLATING ASSET ARCHIVE >>", e);
								failure.add(asset);
								// A failed extraction skips the version write, so the next run
								// sees the asset as stale and retries it.
								continue;
							}
							
						} else {
							TCPlatformLog.w(LOG_TAG, "(( COPYING ))");
						}
						
						// An asset that extracts but rejects its path is in neither list and its
						// version is not saved, so the next run tries it again.
						if (asset.finalPathDeterminedOrChanged(context, pathToEntity)) {
							// Success!
							TCPlatformLog.w(LOG_TAG, "(( Successfully updated asset: " + asset.getPathToAsset() + " ))");
							
							success.add(asset);
							
							// Update version and location.
							putLatestVersionInPrefs(context, asset, location);
						}
					}
					// The result is always true; the outcome is carried in the success and failure
					// lists instead.
					return true;
				}
	
				@Override
				public void finishOnMain(TCPlatformContext context,
						Boolean result) {
					if (!failure.isEmpty()) informFailure(context);
					// The listener is null-checked only here; the earlier paths call it directly
					// and expect it to be non-null.
					if (listener != null) listener.onFinishedUpdatingAssets(success, failure, location);
				}
			
			}).show();
	}
	
	/**
	 * Opens the shared preferences and an editor into static fields. The getters and the writer
	 * reopen lazily whenever these are null, so closePrefs only drops the cached handles and never
	 * loses a committed value.
	 */
	private static void openPrefs(TCPlatformContext context)
	{
		prefs = TCPlatformPreferences.getDefaultShared(context);
		prefsEditor = prefs.edit();
	}
	
	private static void closePrefs()
	{
		prefs = null;
		prefsEditor = null;
	}
	
	private static int getLocationFromPrefs(TCPlatformContext context, TCVersionedAsset asset)
	{
		if (prefs == null) openPrefs(context);
		return prefs.getInt(asset.getPathToAsset().concat("-location"), -1);
	}
	
	private static String getVersionFromPrefs(TCPlatformContext context, TCVersionedAsset asset)
	{
		if (prefs == null) openPrefs(context);
		return prefs.getString(asset.getPathToAsset().concat("-version"), "");
	}
	
	private static void putLatestVersionInPrefs(TCPlatformContext context, TCVersionedAsset asset, int location)
	{
		if (prefsEditor == null) openPrefs(context);
		prefsEditor.putString(asset.getPathToAsset().concat("-version"), asset.getLatestVersion());
		prefsEditor.putInt(asset.getPathToAsset().concat("-location"), location);
		prefsEditor.commit();
	}
	
	private static String getFinalPathForAsset(TCPlatformContext context, TCVersionedAsset asset, int location) {
		String pathToEntity = asset.getPathToAsset();
		
		// Remove the archive extension, if it exists.
		if (pathToEntity.endsWith(ARCHIVE_EXTENSION)) pathToEntity = pathToEntity.substring(0, pathToEntity.length() - (ARCHIVE_EXTENSION.length()));
		
		switch (location) {
		case LOCATION_EXTERNAL_STORAGE:
			return TCPlatformFileUtils.pathToExternalStorage(context, pathToEntity);
		case LOCATION_INTERNAL_STORAGE:
			return TCPlatformFileUtils.pathToInternalStorage(context, pathToEntity);
		default:
			// Returns null for any location other than the two storages; callers that may pass an
			// unknown location must check for it.
			return null;
		}
	}
	
	/**
	 * Get the final path of an asset at the storage location the user's preferences dictate.
	 */
	public static String getFinalPathForAsset(TCPlatformContext context, TCVersionedAsset asset)
	{
		final TCUser shared = TCUser.getShared(context);
		final int location;
		if ( shared.getUseExternalStorage() ) {
			location = LOCATION_EXTERNAL_STORAGE;
		} else {
			location = LOCATION_INTERNAL_STORAGE;
		}
		return getFinalPathForAsset(context, asset, location);
	}
	
	private static void informFailure(TCPlatformContext context)
	{
		TCPlatformDialogs.alert(context, R.string.asset_failure_title, R.string.asset_failure_message).show();
	}
	
	static public class TCInvalidLocationException extends Exception
	{
		private static final long serialVersionUID = 4491291698976871209L;
		
	}
}
