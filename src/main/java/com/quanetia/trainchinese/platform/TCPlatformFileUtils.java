/*
 * Wraps Android storage and asset access: asset sizes and streams, app directory paths on internal
 * and external storage, a device identifier and free-space checks. The methods are independent
 * static helpers that take the platform context where Android needs one.
 */
package com.quanetia.trainchinese.platform;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.StatFs;

import com.quanetia.shared.appgallery.TCAppGalleryActivity;

import java.io.IOException;
import java.io.InputStream;

public class TCPlatformFileUtils {
	
	/**
	 * Get the size of an asset file.
	 * @param c - the platform context
	 * @param fileName - the asset path
	 * @return a long representing the file size of the asset
	 * @throws IOException if the asset cannot be opened
	 */
	public static long getAssetFileLength(final TCPlatformContext c, final String fileName) throws IOException {
		AssetFileDescriptor fd;
		long result = 0;
		// openFd works only for assets stored uncompressed in the package; otherwise it throws
		// IOException, which reaches the caller.
		fd = c.getAndroidContext().getAssets().openFd(fileName);
		result = fd.getLength();
		try {
			// A close failure is ignored because the length has already been read.
			fd.close();
		} catch (IOException e) { }
		return result;
	}
	
	public static InputStream openInputStreamToAsset(TCPlatformContext c, String fileName) throws IOException {
		return c.getAndroidContext().getAssets().open(fileName);
	}
	
	public static String pathToInternalStorage(final TCPlatformContext context, String folder) {
		// Paths end in a slash so callers can append file names directly.
		return context.getDir(folder, Context.MODE_PRIVATE).getAbsolutePath() + "/";
	}
	
	public static String pathToExternalStorage(final TCPlatformContext context, String folder) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getAndroidContext().getPackageName() + "/files/" + folder + "/";
	}
	
	public static String getUniqueDeviceID(final TCPlatformContext context) {
		return TCAppGalleryActivity.deviceIdentifier(context.getAndroidContext());
	}
	
	public static long freeInternalSpace() {
		 StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		 // Both factors are widened to long before multiplying: 4096-byte blocks times 1,000,000
		 // free blocks is 4,096,000,000, beyond the int range.
		 long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		 return bytesAvailable;
	}
	
	public static boolean externalStorageAvailableAndWriteable() {
		// True only for the read-write mounted state; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); 
	}
	
	public static long freeExternalSpace() {
		 StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		 long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		 return bytesAvailable;
	}

}
