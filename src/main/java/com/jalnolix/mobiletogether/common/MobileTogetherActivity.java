/*
 * Static helpers that the core layer calls into for Android services, plus a thin activity base
 * that checks the system theme before creation. The helpers cover WebSocket setup, hand-off of
 * asynchronous data changes to the UI thread, theme colors, hashing, AES decryption, charset
 * conversion, bitmap scaling, rotation and recoloring, network checks, device directories,
 * localized resource lookup and HTTP requests. Most of them reach the live UI through
 * MobileTogetherWorkingActivity.getInstance(), m_Task or s_m_oApplicationContext, and any of these
 * may be null, so most methods fall back to a default value or a logged error. Many return an
 * Object array whose slot 0 holds an error message and whose later slots hold the result, with
 * only one side filled. Two static CountDownLatch fields make a worker thread wait for global
 * layouting to finish and for the UI thread to finish applying changes.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;

import com.jalnolix.mobiletogether.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The instance side only adds the theme check in onCreate and empty recreation-bundle hooks.
 * Everything else is static and shared by all instances, so state set by one activity is seen by
 * the next.
 */
public abstract class MobileTogetherActivity extends MobileTogetherActivityBase
{
	/**
	 * Written through SetRefreshDesignFileListOnResume; this class never reads it.
	 */
	protected static boolean				m_bRefreshDesignFileListOnResume = false;
	/**
	 * Private, so it is reached only through SetLastLoadedDesignFilePath and
	 * GetLastLoadedDesignFilePath. It stays null until the first set.
	 */
	private static String			m_sLastLoadedDesignFilePath = null;
	
	/**
	 * Returned by GetCreatedActivity and tested by IsCreated; this class never assigns it, so both
	 * report null or false until other code sets it.
	 */
	protected static MobileTogetherActivity	s_m_oCreatedActivity = null;

	protected static boolean	s_m_bRestartLastLoadedDesignFile = false;
	protected static Bundle		s_m_oRecreationBundle = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The flag passed to checkSystemDefaultTheme is true only when saved state is present,
		// meaning the activity is being restored, and isMobileTogetherWorkingThemeColorActivity
		// returns false.
		LogD("MobileTogetherActivity", "onCreate");

		// Check the system default theme before the base class creates the activity.
		checkSystemDefaultTheme(savedInstanceState!=null && !isMobileTogetherWorkingThemeColorActivity());

		super.onCreate(savedInstanceState);
	}

	/**
	 * Empty override, paired with GetRecreationBundle returning null, so this class keeps no
	 * bundle of its own across recreation.
	 */
	@Override
	protected void StoreRecreationBundle()
	{
	}

	protected Bundle GetRecreationBundle()
	{
		return null;
	}

	/**
	 * May return null, for example before any activity has set the static field.
	 */
	public static MobileTogetherActivity GetCreatedActivity()
	{
		return s_m_oCreatedActivity;
	}

	static void SendAsyncProgressUpdate(String sImplixoAsyncProgressRequest)
	{
		// The request string is forwarded unchanged to the shared WebSocket sender; no activity or
		// api is needed for this path.
		OkHttpManager.sendWebSocketMessage(sImplixoAsyncProgressRequest);
	}

	/**
	 * Picks the api in priority order: the live working activity first, then the api of a pending
	 * task, but only when that task is fetching the first page. If neither yields an api, it logs
	 * and returns without touching the socket.
	 */
	static void EnsureWebSocket(int nSlot, boolean bPersistent, String sServerURLAndToken)
			throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException
	{
		// A Looper must be prepared on this thread before any Handler is used.
		if(Looper.myLooper() == null)
			Looper.prepare();

		MobileTogetherCoreAPI oApi = null;
		if(MobileTogetherWorkingActivity.getInstance() != null)
		{
			oApi = MobileTogetherWorkingActivity.getInstance().GetApi();
		}
		else if(m_Task != null &&  m_Task.state != null && m_Task.state.requestType == WorkflowAsyncTask.RequestType.k_nGetFirstPage)
		{
			// Both branches of the ternary give m_Task.state.api, so oApi may still be null here
			// and is caught by the check below.
			oApi = m_Task.state.api != null ? m_Task.state.api :  null;
		}

		if(oApi == null)
		{
			Log.e("MobileTogetherActivity", "EnsureWebSocket has no Api found");
			return;
		}

        // Slot, persistence flag and the combined URL-and-token string go to OkHttpManager
        // together with the chosen api.
        OkHttpManager.updateWebSocket(nSlot, bPersistent, sServerURLAndToken, oApi);
	}

	/**
	 * Open while the UI thread applies asynchronous data changes.
	 * SyncStartProgressInstanceDataChanges creates it, SyncStopProgressInstanceDataChanges
	 * releases it, and HandleProgressInstanceDataChanges waits on it and then clears it.
	 */
	static private CountDownLatch s_m_syncProgressInstanceDataChanges = null;

	/**
	 * Chooses one of four paths. With no working activity it only logs. If layouting is in
	 * progress and bSync is set, the core is asked with true and the result is dropped. If
	 * layouting is in progress and bSync is clear, the changes are queued as an action and the
	 * queue is processed. Otherwise the changes are fetched with false and handed to
	 * HandleProgressInstanceDataChanges, which blocks the calling thread.
	 */
	static void AsyncProcessInstanceDataChanges(boolean bSync)
	{
		if (MobileTogetherWorkingActivity.getInstance() != null)
		{
			if (MobileTogetherWorkingActivity.getInstance().isLayoutingInProgress())
			{
				if (bSync)
				{
					MobileTogetherWorkingActivity.getInstance().GetApi().getAsyncInstanceDataChanges(true);
				}
				else
				{
					// Queueing instead of applying at once keeps the changes out of the running
					// layout pass; processActionEvents then decides when they run.
					MobileTogetherWorkingActivity.getInstance().actionQueue.enqueueAsyncDataChanges();
					MobileTogetherWorkingActivity.getInstance().processActionEvents();
				}
			}
			else
			{
				long[] nEventsState = MobileTogetherWorkingActivity.getInstance().GetApi().getAsyncInstanceDataChanges(false);
				// A null array from the core makes the call below do nothing, not even log.
				HandleProgressInstanceDataChanges(nEventsState);
			}
		}
		else
		{
			LogE("MobileTogetherActivity", "AsyncProcessInstanceDataChanges");
		}
	}

	/**
	 * Blocks its caller twice: first until any open global-layouting latch is released, then until
	 * SyncStopProgressInstanceDataChanges counts down the progress latch after the UI-thread work.
	 * If that stop never comes, the calling thread waits indefinitely.
	 */
	static void HandleProgressInstanceDataChanges(final long[] nEventsState)
	{
		if(MobileTogetherWorkingActivity.getInstance() != null && nEventsState != null)
		{
			// The latch is created before the runnable is posted. A stop issued from the UI
			// thread, even before this thread reaches await, then counts down this latch instead
			// of finding none.
			SyncStartProgressInstanceDataChanges();

			// Wait until a running global layouting has finished
			try
			{
				if(s_m_syncGlobalLayouting != null)
				{
					s_m_syncGlobalLayouting.await();
				}
				// Clearing the field lets the next SyncGlobalLayouting(true) create a fresh latch.
				// If the wait is interrupted, this line is skipped and the field keeps its latch.
				s_m_syncGlobalLayouting = null;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			MobileTogetherWorkingActivity.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// On the UI thread the core is notified first, then the activity prepares, and
					// only then is the event state applied, in that order.
					MobileTogetherActivityBase.GetApiWithoutWorkflow().OnBeforeProgressHandlingStarts();
					MobileTogetherWorkingActivity.getInstance().prepareProgressHandling();

					MobileTogetherWorkingActivity.getInstance().applyApiResult(nEventsState);
				}
			});

			// Wait until the UI thread has signalled the end of the progress handling
			try
			{
				if (s_m_syncProgressInstanceDataChanges != null)
					s_m_syncProgressInstanceDataChanges.await();
				// Once cleared, a later SyncStopProgressInstanceDataChanges finds no latch and
				// does nothing.
				s_m_syncProgressInstanceDataChanges = null;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		else if(nEventsState != null)
		{
			LogE("MobileTogetherActivity", "HandleProgressInstanceDataChanges error");
		}
	}

	static void SyncStartProgressInstanceDataChanges()
	{
		// Replaces any earlier latch without counting it down, so a thread still waiting on the
		// old one is not released by later stops.
		s_m_syncProgressInstanceDataChanges = new CountDownLatch(1);
	}

	static void SyncStopProgressInstanceDataChanges()
	{
		// The guard makes a stop without a start, or a repeated stop, do nothing.
		if (s_m_syncProgressInstanceDataChanges != null && s_m_syncProgressInstanceDataChanges.getCount() > 0)
			s_m_syncProgressInstanceDataChanges.countDown();
	}

	/**
	 * Opened and released by SyncGlobalLayouting; HandleProgressInstanceDataChanges waits on it
	 * before posting work to the UI thread.
	 */
	static private CountDownLatch s_m_syncGlobalLayouting = null;

	/**
	 * A start request while an open latch exists reuses that latch, so repeated starts need only
	 * one stop; a spent latch is replaced. A stop without a prior start does nothing.
	 */
	static void SyncGlobalLayouting(boolean bStart)
	{
		if (bStart)
		{
			if (s_m_syncGlobalLayouting == null || s_m_syncGlobalLayouting.getCount() == 0)
				s_m_syncGlobalLayouting = new CountDownLatch(1);
		}
		else
		{
			if (s_m_syncGlobalLayouting != null && s_m_syncGlobalLayouting.getCount() > 0)
				s_m_syncGlobalLayouting.countDown();
		}
	}

	/**
	 * A value of -1 means leave that part unchanged, for either argument. For example,
	 * SetColorsForTheme(-1, 2) skips the control colors and only sets the stored theme of the
	 * current design to 2, saving the settings only if the stored value was different.
	 */
	static void SetColorsForTheme(final int oTheme, final int nTheme)
	{
		// Applies the control colors of a theme and stores the persistent theme of the current design
		if (oTheme == -1 && nTheme == -1)
			return;
		// Both parts need the task, its api, its state and the state's activity; if any is
		// missing, nothing is applied and only an error is logged.
		if (m_Task != null && m_Task.getApi() != null && m_Task.state != null && m_Task.state.activity != null)
		{
			AppSettings settings = getSettings();

			if (oTheme != -1)
			{
				m_Task.state.activity.initDeviceInfos();
				DisplayMetricsHelper oMetrics = m_Task.state.activity.getDisplayMetrics();
				// The RGB values of the controls for oTheme, oTheme itself, the app default theme
				// and both densities go to the core in one call.
				m_Task.getApi().setControlColors(
				        m_Task.state.activity.GetRGBValuesOfControls(oTheme),
				        oTheme,
				        m_Task.state.activity.GetAppDefaultTheme(),
				        oMetrics.density,
				        oMetrics.scaledDensity);
			}
			if (nTheme != -1)
			{
				AppSettings.ServerConfig oServer = settings != null ? settings.getCurrentServer() : null;
				// The design entry is found by the path the api last initialized, on the currently
				// selected server.
				AppSettings.AvailableDesignInfo oDoc = oServer != null ? oServer.findFile(m_Task.getApi().getLastInitializedFilePath()) : null;
				// A non-null oDoc means oServer and therefore settings were non-null, so
				// settings.save below always has an object.
				if (oDoc == null)
				{
					LogE("MobileTogetherActivity", "SetColorsForPersistentTheme: No design or server");
					return;
				}
				// Saving only on a real change avoids writing the settings when the theme is set
				// again to the same value.
				if (oDoc.theme != nTheme)
				{
					oDoc.theme = nTheme;
					settings.save(false);
				}
			}
		}
		else
		{
			LogE("MobileTogetherActivity", "SetColorsForPersistentTheme: No activity");
		}
	}

	static void SetIsOriginalSolutionStartedFromShortcut(boolean bSet)
	{
		// Only stores the flag in a shared static field; this class never reads it.
		s_m_bOriginalSolutionStartedFromShortcut = bSet;
	}
	
	protected static void SetRefreshDesignFileListOnResume(boolean bRefresh)
	{
		m_bRefreshDesignFileListOnResume = bRefresh;
	}
	
	protected static boolean s_m_bOriginalSolutionStartedFromShortcut = false;

	public static int GetPixelsForTextSize(final int nTextSize)
	{
		// Pure delegation to the static method of the working activity, so it works without a
		// created instance.
		return MobileTogetherWorkingActivity.GetPixelsForTextSize(nTextSize);
	}

	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	static protected void SetLastLoadedDesignFilePath(String sDesignFilePath)
	{
		// Stored in a static field, so the path is shared across activity instances and survives
		// activity recreation within the process.
		m_sLastLoadedDesignFilePath = sDesignFilePath;
	}

	static protected String GetLastLoadedDesignFilePath()
	{
		return m_sLastLoadedDesignFilePath;
	}

	/////////////////////////////////////////////////////
	// Security functions
	/////////////////////////////////////////////////////

	static byte[] AESDecrypt(byte[] baEncrypted, byte[] baKey, byte[] baIV)
	{
		// AES in CBC mode with PKCS5 padding. The key must be 16, 24 or 32 bytes and the IV 16
		// bytes. Any failure, such as a bad key length, bad IV or wrong padding after decryption,
		// prints a stack trace and returns null, so callers cannot tell which step failed.
		try
		{
			SecretKeySpec oKeySpec = new SecretKeySpec(baKey, "AES");
			IvParameterSpec oIVSpec = new IvParameterSpec(baIV);
			Cipher oCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			oCipher.init(Cipher.DECRYPT_MODE, oKeySpec, oIVSpec);
			return oCipher.doFinal(baEncrypted);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns an Object array: slot 0 holds an error text, slot 1 holds the digest bytes, and only
	 * one is set. sHash is a MessageDigest algorithm name; "SHA-256", for example, gives 32 bytes.
	 * An unknown name fills slot 0 with the exception message or, if that is empty, a fixed
	 * fallback.
	 */
	static Object CreateHashFromString(String sString, String sHash)
	{
		Object aValue[] = new Object[2];
		aValue[0] = null;	// string
		aValue[1] = null;	// byte
		try
		{
	        MessageDigest md = MessageDigest.getInstance(sHash);
	        // getBytes() with no argument uses the platform default charset, which on Android is
	        // UTF-8, so the digest depends on that encoding.
	        byte tmpByte[] = md.digest(sString.getBytes());

	        aValue[1] = tmpByte;
	        return aValue;
	    }
		catch (NoSuchAlgorithmException e)
		{
			aValue[0] = e.getLocalizedMessage();
			LogE("MobileTogetherActivity", "Unknown error on CreateHashFromString!");
			if (aValue[0] == null || ((String)aValue[0]).isEmpty())
				aValue[0] = "Unknown error on hash creation!";
			return aValue;
		}
	}

	/**
	 * Same two-slot contract as CreateHashFromString, but it hashes the given bytes directly, so
	 * no charset is involved.
	 */
	static Object CreateHashFromBinary(byte target[], String sHash)
	{
		Object aValue[] = new Object[2];
		aValue[0] = null;	// string
		aValue[1] = null;	// byte
		try
		{
	        MessageDigest md = MessageDigest.getInstance(sHash);
	        byte tmpByte[] = md.digest(target);

	        aValue[1] = tmpByte;
	        return aValue;
	    }
		catch (NoSuchAlgorithmException e)
		{
			aValue[0] = e.getLocalizedMessage();
			LogE("MobileTogetherActivity", "Unknown error on CreateHashFromString!");
			if (aValue[0] == null || ((String)aValue[0]).isEmpty())
				aValue[0] = "Unknown error on hash creation!";
			return aValue;
		}
	}

	/**
	 * Encodes target with the named charset and puts the raw encoded bytes in slot 1. For example,
	 * "AB" in "UTF-8" gives the two bytes 0x41 and 0x42. An unsupported charset name puts the
	 * exception message, or a fixed fallback, in slot 0.
	 */
	static Object StringToHexBinary(String target, String sEncoding)
	{
		Object aValue[] = new Object[2];
		aValue[0] = null;	// string
		aValue[1] = null;	// byte
		try
		{
			byte oResult[] = target.getBytes(sEncoding);
			aValue[1] = oResult;
			return aValue;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			aValue[0] = e.getLocalizedMessage();
		    // The fallback guarantees a non-empty error text whenever slot 1 stays null.
		    if(aValue[0] == null || ((String) aValue[0]).length() <= 0)
		    {
		    	LogE("MobileTogetherActivity", "Unknown error on string to binary conversion!");
				aValue[0] = "Unknown error on string to binary conversion!";
		    }
			return aValue;
		}
	}

	/**
	 * Inverse of StringToHexBinary: decodes the bytes with the named charset, and slot 1 receives
	 * the resulting String rather than bytes. Error handling follows the same pattern as the
	 * encoding direction.
	 */
	static Object HexBinaryToString(byte hexbin[], String sEncoding)
	{
		Object aValue[] = new Object[2];
		aValue[0] = null;	// string
		aValue[1] = null;	// byte
		try
		{
			String oResult = new String(hexbin, sEncoding);
			aValue[1] = oResult;
			return aValue;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			aValue[0] = e.getLocalizedMessage();
		    if(aValue[0] == null || ((String) aValue[0]).length() <= 0)
		    {
		    	LogE("MobileTogetherActivity", "Unknown error on binary to string conversion!");
				aValue[0] = "Unknown error on binary to string conversion!";
		    }
			return aValue;
		}
	}


	/////////////////////////////////////////////////////
	// Image transformations (using Android API)
	/////////////////////////////////////////////////////
	static Object getTransformedImage(
			byte baImage[],
			int nSourceWidth,
			int nSourceHeight,
			int nMaxWidth,
			int nMaxHeight,
			String sFileExtension,
			int nRotationAngle,
			int nQuality)
	{
		// Slot 0 gets an error text and slot 1 the encoded image bytes. The caller must pass the
		// true source size, because it sets the crop rectangle in createBitmap and the divisor of
		// the scale factors.
		Object aValue[] = new Object[2];
		aValue[0] = null;	// string
		aValue[1] = null;	// byte

		Bitmap oSourceImage = null;
		Bitmap oModifiedImage = null;
		try
		{
            // Same size, no rotation and quality 100 return the input array itself without
            // decoding, so sFileExtension is ignored in that case.
            if (nSourceWidth == nMaxWidth && nSourceHeight == nMaxHeight && nRotationAngle == 0 && nQuality == 100)
            {
                aValue[1] = baImage;		// direct copy with no modification
                return aValue;
            }

        	// Create buffer output stream
        	final ByteArrayOutputStream oImageBuffer = new ByteArrayOutputStream();

			// Decode the source image
			oSourceImage = BitmapFactory.decodeByteArray(baImage, 0, baImage.length);

			// Scale/rotate
			float scaleWidth = ((float) nMaxWidth) / nSourceWidth;
			// The factor is the target size over the source size; for example, 800x600 into
			// 400x300 gives 0.5 on both axes. A target of 0 gives a factor of 0, and postScale is
			// then skipped, leaving the size unchanged.
			float scaleHeight = ((float) nMaxHeight) / nSourceHeight;

			// Rotation comes first and scaling is post-concatenated, so scaleWidth acts on the
			// horizontal axis of the already rotated image. With a 90-degree turn, that axis is
			// the source height.
			Matrix mat = new Matrix();
			if (nRotationAngle != 0)
				mat.postRotate(nRotationAngle);
			if (scaleWidth != 0 && scaleHeight != 0)
				mat.postScale(scaleWidth, scaleHeight);

			// filter=true asks for bilinear filtering when scaling. If decodeByteArray returned
			// null for undecodable data, this call throws, and the generic catch below reports it.
			oModifiedImage = Bitmap.createBitmap(oSourceImage, 0, 0, nSourceWidth, nSourceHeight, mat, true);

			// createBitmap can return the source object itself when the matrix changes nothing, so
			// recycling is done only when a new bitmap was made.
			if (oModifiedImage != oSourceImage)
				oSourceImage.recycle();		// Signal we have no use for the source anymore

			// Encode the image in output format
			String sFormat = sFileExtension;
			// The extension is matched by lowercase substring. Anything else, including uppercase
			// "JPG", is written as PNG, and Android ignores the quality value for PNG.
			if ( sFormat.contains("jpeg") || sFormat.contains("jpg") )
			    oModifiedImage.compress( Bitmap.CompressFormat.JPEG, nQuality, oImageBuffer );
			else
			    oModifiedImage.compress( Bitmap.CompressFormat.PNG, nQuality, oImageBuffer );

			// Clear the streams
            oImageBuffer.close();
            oModifiedImage.recycle();		// Signal we have no use for the memory anymore

            // ByteArrayOutputStream keeps its data after close, so reading the bytes here is
            // valid.
            aValue[1] = oImageBuffer.toByteArray();
		}
		catch (OutOfMemoryError e)
		{
			 // Both bitmaps are recycled to release their memory before the error text is chosen.
			 // The localized text is used only when the application context is set.
			 if(oSourceImage != null)
				 oSourceImage.recycle();
			 if(oModifiedImage != null)
				 oModifiedImage.recycle();

			if (s_m_oApplicationContext != null)
				aValue[0] = s_m_oApplicationContext.getString(R.string.out_of_memory);
			else
				aValue[0] = "Out Of Memory!";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Exceptions without a message fall back to a fixed text, so slot 0 is never empty on
			// failure.
			aValue[0] = e.getLocalizedMessage();
		    if(aValue[0] == null || ((String) aValue[0]).length() <= 0)
		    {
		    	LogE("MobileTogetherActivity", "Unknown error on transforming image!");
				aValue[0] = "Unknown error on transforming image!";
		    }
		}

		return aValue;
	}

	/**
	 * Slot 0 gets an error text, slots 1 and 2 the width and height as decimal strings, and slot 3
	 * the lowercase MIME type, which may be null. For example, a 640x480 PNG gives null, "640",
	 * "480", "image/png".
	 */
	static Object getTransformImageDimensions(byte[] baImage)
	{
		Object aValue[] = new Object[4];
		aValue[0] = null; // string
		aValue[1] = null; // width
		aValue[2] = null; // ... height
		aValue[3] = null; // ... mimetype
		try
		{
		    // Load the dimensions of the image (internal)
            BitmapFactory.Options oBitmapOptions = new BitmapFactory.Options();
            // Bounds-only decoding reads the header without allocating pixel memory. For data
            // Android cannot decode, outWidth and outHeight stay -1, so the check below fails and
            // the generic error is returned.
            oBitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray( baImage, 0, baImage.length, oBitmapOptions );		// Note: Returns null (decoded output bitmap image) since inJustDecodeBounds == true;
            int nHeight   = oBitmapOptions.outHeight;
            int nWidth    = oBitmapOptions.outWidth;
            String sMimeType =  oBitmapOptions.outMimeType != null ? oBitmapOptions.outMimeType.toLowerCase(Locale.getDefault()) : null;
            if ( (nHeight != -1) && (nWidth != -1) )
            {
                aValue[0] = null;
                aValue[1] = String.valueOf(nWidth);
                aValue[2] = String.valueOf(nHeight);
                aValue[3] = sMimeType;
                return aValue;
            }
		}
		catch(Exception e)
		{
			e.printStackTrace();
			aValue[0] = e.getLocalizedMessage();
			// An exception with no message does not return here but falls through to the fixed
			// generic text below.
			if(aValue[0] != null && ((String) aValue[0]).length() > 0)
				return aValue;
		}

		// Unknown error from all above cases
		LogE("MobileTogetherActivity", "Unknown error getting image dimensions!");
		aValue[0] = "Unknown error getting image dimensions!";

		return aValue;
	}

	/**
	 * naFromColors and naToColors are flat RGB triples, and index k in one maps to index k in the
	 * other. For example, from {255,0,0} to {0,0,255} turns every pure red pixel blue while
	 * keeping its alpha.
	 */
	static Object getChangedColorImage(byte[] baOriginalImage,
										int[] naFromColors,
										int[] naToColors,
										int nQuality)
	{
		Object aValue[] = new Object[2];
		aValue[0] = null;	// string
		aValue[1] = null;	// byte

		// Map each RGB triple of the source colors to its index
		SparseIntArray oFromColors = new SparseIntArray();
		// Runs outside the try, so a length that is not a multiple of 3 throws
		// ArrayIndexOutOfBoundsException straight to the caller.
		for (int i=0;i<naFromColors.length;i+=3)
		{
			// Alpha 0 makes the key equal to the plain 24-bit RGB value, matching the masked pixel
			// lookup below. A repeated source color overwrites the earlier entry, so its last
			// index wins.
			oFromColors.put(Color.argb(0, naFromColors[i], naFromColors[i+1], naFromColors[i+2]), i/3);
		}

		Bitmap oModifiedImage = null;
		boolean bError = false;
		try
		{
			BitmapFactory.Options bitmapFatoryOptions=new BitmapFactory.Options();
            // A mutable bitmap is required for the setPixels and setPixel calls that follow.
            bitmapFatoryOptions.inMutable = true;
			// Load original image
			oModifiedImage = BitmapFactory.decodeByteArray(baOriginalImage, 0, baOriginalImage.length, bitmapFatoryOptions);

			try
			{
				// The bulk path needs one int for each pixel at once, for example 4,000,000 ints
				// for a 2000x2000 image. If that allocation fails, bError switches to the slower
				// per-pixel path below.
				int nPixels[] = new int[oModifiedImage.getWidth() * oModifiedImage.getHeight()];
				oModifiedImage.getPixels(nPixels, 0, oModifiedImage.getWidth(), 0, 0, oModifiedImage.getWidth(), oModifiedImage.getHeight());
				for(int i=0;i<nPixels.length;++i)
				{
					// Masking with 0xffffff drops the alpha byte, so a color matches whatever its
					// transparency.
					int nPositionInTo = oFromColors.get(nPixels[i] & 0xffffff, -1);
					if (nPositionInTo==-1)
						continue;
					int nAlpha = Color.alpha(nPixels[i]);
					int nIndex = nPositionInTo*3;
					nPixels[i] = Color.argb(nAlpha, naToColors[nIndex+0], naToColors[nIndex+1], naToColors[nIndex+2]);
				}
				oModifiedImage.setPixels(nPixels, 0,  oModifiedImage.getWidth(),0, 0,oModifiedImage.getWidth(), oModifiedImage.getHeight());
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				bError = true;
			}

			// Recolor pixel by pixel if the pixel buffer could not be allocated
			if (bError)
			{
				// The per-pixel fallback applies the same mapping without the large buffer,
				// trading speed for memory.
				for (int x=0;x<oModifiedImage.getWidth();++x)
				{
					for (int y=0;y<oModifiedImage.getHeight();++y)
					{
						int nPixel = oModifiedImage.getPixel(x, y);
						int nPositionInTo = oFromColors.get(nPixel & 0xffffff, -1);
						if (nPositionInTo==-1)
							continue;
						int nAlpha = Color.alpha(nPixel);
						int nIndex = nPositionInTo*3;
						oModifiedImage.setPixel(x,y, Color.argb(nAlpha, naToColors[nIndex+0], naToColors[nIndex+1], naToColors[nIndex+2]));
					}
				}
			}


            // Encode the image in output format
            final ByteArrayOutputStream oImageBuffer = new ByteArrayOutputStream();
        	// The output format follows the decoded input type, so JPEG stays JPEG while GIF, WebP
        	// and all other types are written as PNG.
        	String sFormat = bitmapFatoryOptions.outMimeType.toLowerCase(Locale.getDefault());
            if ( sFormat.contains("jpeg") || sFormat.contains("jpg") )
                oModifiedImage.compress( Bitmap.CompressFormat.JPEG, nQuality, oImageBuffer );
            else
                oModifiedImage.compress( Bitmap.CompressFormat.PNG, nQuality, oImageBuffer );

            // Clear the streams
            oImageBuffer.close();
            oModifiedImage.recycle();		// Signal we have no use for the memory anymore
            oModifiedImage = null;

            aValue[1] = oImageBuffer.toByteArray();
            return aValue;
		}
		catch (OutOfMemoryError e)
		{
			 // Covers an OutOfMemoryError outside the inner try, for example while decoding or
			 // compressing.
			 if(oModifiedImage != null)
				 oModifiedImage.recycle();
			 oModifiedImage = null;

			if (s_m_oApplicationContext != null)
				aValue[0] = s_m_oApplicationContext.getString(R.string.out_of_memory);
			else
				aValue[0] = "Out Of Memory!";
		}
		catch (IOException | RuntimeException e)
		{
			// Catches IOException from close and runtime exceptions, such as those from a null
			// decode result, after releasing the bitmap. Slot 0 takes the exception message as it
			// is.
			if (oModifiedImage!=null)
			{
				oModifiedImage.recycle();
				oModifiedImage = null;
			}
			aValue[0] = e.getLocalizedMessage();
		}

		return aValue;
	}


	/////////////////////////////////////////////
	// End Image transformations
	/////////////////////////////////////////////
	static String generateUUID()
	{
		// Generates a Type 4 (random) UUID
		return UUID.randomUUID().toString();
	}

	/**
	 * Checks in order and returns true at the first pass: the active network connected or
	 * connecting, then a WiFi network, then a mobile network, and on Android M and later an active
	 * network with internet capability or with a WiFi or cellular transport. The context is used
	 * without a null check.
	 */
	static boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) s_m_oApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null)
		{
			return false;
		}

		final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting())
		{
			return true;
		}

		/*
		The following code will detect if there is connection to an active WiFi,
		however it will not detect if there is access to the Internet (e.g. we may be
		connected to a WiFi that has no internet access).
		*/
		final NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// The legacy per-type checks still run when there is no active network, so a connecting
		// WiFi counts as available.
		if ((wifiNetworkInfo != null) && wifiNetworkInfo.isConnectedOrConnecting())
		{
			return true;
		}

		/*
		 The following code will detect if there is connection to an active mobile network,
		 however it will not detect if there is access to the Internet (e.g. we may be
		 connected to a mobile network that has no internet access).
		 */
		final NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ((mobileNetworkInfo != null) && mobileNetworkInfo.isConnectedOrConnecting())
		{
			return true;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // ConnectivityManager.getActiveNetwork() was introduced in M
		{
			final Network network = connectivityManager.getActiveNetwork();
			final NetworkCapabilities capabilities = (network != null ? connectivityManager.getNetworkCapabilities(network) : null);

			if ((capabilities != null) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
			{
				return true;
			}
			// These transport checks return true even when the internet capability test above has
			// failed.
			if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
			{
				return true;
			}

			if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Unlike isNetworkAvailable, this requires a fully connected WiFi rather than one that is
	 * connecting. It returns false with no context.
	 */
	static boolean isWiFiConnected()
	{
		if (s_m_oApplicationContext == null)
		{
			return  false;
		}

		boolean bIsConnected = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) s_m_oApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager != null ? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected())
		{
			bIsConnected = true;
		}

		if	(
				(!bIsConnected) &&
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			)
		{
			// On Android M and later, an active network with WiFi transport also counts, which
			// covers the case where the legacy per-type lookup returns nothing.
			Network network = connectivityManager != null ?  connectivityManager.getActiveNetwork() : null;
			NetworkCapabilities capabilities = network != null ?  connectivityManager.getNetworkCapabilities(network) : null;
			if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
				bIsConnected = true;
		}

		return bIsConnected;
	}

	static String GetContentOffset( long iSingleControlLocalKey )
	{
		// Returns null when no working activity exists.
		if(MobileTogetherWorkingActivity.getInstance() != null)
			return MobileTogetherWorkingActivity.getInstance().GetContentOffset( iSingleControlLocalKey );
		else
			return null;
	}

	static String GetAttributeForPlaybackSnapshot( long iSingleControlLocalKey, String attributeName)
	{
		String value = null;
		MobileTogetherWorkingActivity workingActivity = MobileTogetherWorkingActivity.getInstance();
		// Without a working activity, the result is an empty string, never null.
		if(workingActivity == null)
		{
			LogE("MobileTogetherActivity", "GetAttributeForPlaybackSnapshot: Working activity is null");
			value = "";
		}else
		{
			value = workingActivity.GetAttributeForPlaybackSnapshot( iSingleControlLocalKey, attributeName );
		}
		return value;
	}

	static void GetControlWidth( long localKey, String[] padding, int[] aLengths)
	{
		// Pure delegation to the static method of the working activity, with the same arguments.
		MobileTogetherWorkingActivity.GetControlWidth(localKey, padding, aLengths);
	}

	static Object getRecalcMinSizes_WrapContentAutoSize(long[] iSingleControlLocalKeys, float fTotalGrids)
	{
		// Uses the activity currently computing layout rather than the working activity; returns
		// null when there is none.
		if(MobileTogetherActivityBase.m_CurrentCalculatingActivity != null)
			return MobileTogetherActivityBase.m_CurrentCalculatingActivity.getRecalcMinSizes_WrapContentAutoSize(iSingleControlLocalKeys, fTotalGrids);
		else
			return null;
	}

	static boolean GetSizeForConstrainedWidth(long[] nFixedSize)
	{
		// Same source as above; returns false when no layout calculation is active.
		if(MobileTogetherActivityBase.m_CurrentCalculatingActivity != null)
			return MobileTogetherActivityBase.m_CurrentCalculatingActivity.GetSizeForConstrainedWidth(nFixedSize);
		else
			return false;
	}

	static boolean isInAppPurchaseServiceStarted()
	{
		// Like the three checks below, this returns false when no working activity exists, rather
		// than failing.
		return MobileTogetherWorkingActivity.getInstance() != null ?  MobileTogetherWorkingActivity.getInstance().isInAppPurchaseServiceStarted() : false;
	}

	static boolean isNfcStarted()
	{
		return MobileTogetherWorkingActivity.getInstance() != null ?  MobileTogetherWorkingActivity.getInstance().isNfcStarted() : false;
	}

	static boolean isGeolocationStarted()
	{
		return MobileTogetherWorkingActivity.getInstance() != null ?  MobileTogetherWorkingActivity.getInstance().isGeolocationStarted() : false;
	}

	static boolean isLanguageAvailable(String sLanguage)
	{
		return MobileTogetherWorkingActivity.getInstance() != null ?  MobileTogetherWorkingActivity.getInstance().isLanguageSupported(sLanguage) : false;
	}

	static boolean isWaitCursorShown()
	{
		// Reports the shared wait-cursor state of the base class.
		return isShowingWaitCursor();
	}
	/**
	 * Returns the directory of the design entry for pathCurrentXML on the current server. When
	 * create is true, a missing entry is created first. Without a server or an entry, it logs and
	 * returns null.
	 */
	static String GetSolutionBaseDir(String pathCurrentXML, boolean create)
	{
		String solutionBaseDir;

		final AppSettings settings = AppSettings.getInstance();
		final AppSettings.ServerConfig oServer = settings != null ? settings.getCurrentServer() : null;

		if (oServer != null)
		{
			// search by pathCurrentXML
			AppSettings.AvailableDesignInfo oDoc = oServer.findFile(pathCurrentXML);
			if (oDoc == null && create)
			{
				oDoc = oServer.createFile(pathCurrentXML);
			}

			if(oDoc != null)
				solutionBaseDir = oServer.getFileDirectory(oDoc);
			else
			{
				solutionBaseDir = null;
				LogE("MobileTogetherActivity", "GetSolutionBaseDir: No design found");
			}
		}
		else
		{
			solutionBaseDir = null;
			LogE("MobileTogetherActivity", "GetSolutionBaseDir: No server found");
		}

		return solutionBaseDir;

	}
	static boolean isSpeaking()
	{
		return MobileTogetherWorkingActivity.getInstance() != null ?  MobileTogetherWorkingActivity.getInstance().isSpeechPlaying() : false;
	}

	/**
	 * With no working activity, actions 0 and 3 answer "0" in slot 1, and every other action gets
	 * a "player not started" error in slot 0. For example, MakeAudioCallback(5, 1) returns the
	 * error text.
	 */
	static Object MakeAudioCallback(int id, int action)
	{
		if(MobileTogetherWorkingActivity.getInstance() == null)
		{
			Object[] returnArr = { null, null };
			if(action == 0 || action == 3)
			{
				returnArr[1] = "0";
			}
			else
			{
				if(s_m_oApplicationContext != null)
				{
					returnArr[0] = s_m_oApplicationContext.getString(R.string.mobcore_ErrorAudioPlayerNotStarted);
				}
				else
				{
					returnArr[0] = "Audio player not started";
				}
			}
			return returnArr;
		}

		return MobileTogetherWorkingActivity.getInstance().MakeAudioCallback(id, action);
	}

	/**
	 * Video fallback: only action 0 answers "0"; every other action reports that the video player
	 * is not started.
	 */
	static Object MakeVideoCallback(long id, int action)
	{
		if (MobileTogetherWorkingActivity.getInstance() == null)
		{
			Object[] returnArr =
				{ null, null };
			if (action == 0)
			{
				returnArr[1] = "0";
			} else
			{
				if (s_m_oApplicationContext != null)
				{
					returnArr[0] = s_m_oApplicationContext.getString(R.string.mobcore_ErrorVideoPlayerNotStarted);
				} else
				{
					returnArr[0] = "Video player not started";
				}
			}
			return returnArr;
		}

		return MobileTogetherWorkingActivity.getInstance().MakeVideoCallback(id, action);
	}

	/**
	 * Accepts IDs 0 through 10: 0 is the solution files directory, 1 through 9 are the public
	 * directories in the order listed, and 10 is the external storage root. Any other ID logs and
	 * returns an empty string.
	 */
	static public String getDeviceDirectory(int nDeviceID)
	{
		String sDeviceDirectory = "";
		switch (nDeviceID)
		{
			case 0:
				return GetDeviceDirectorySolutionFiles();
			case 1:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).getAbsolutePath();
			case 2:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
			case 3:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			case 4:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
			case 5:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
			case 6:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath();
			case 7:
				return  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			case 8:
				return  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
			case 9:
				return  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
			case 10:
				return  Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		MobileTogetherActivityBase.LogE("getDeviceDirectory", "directory not found");
		return sDeviceDirectory;
	}

	/**
	 * Looks up every ID in an English resource set built from a copy of the current configuration,
	 * so the app's own locale is left as it is. It returns a String array, null if any ID is
	 * missing, or the empty String "" when the context or resources are absent, so callers must
	 * check the type.
	 */
	public static Object getEnglishKindNames(int[] naResourceIDs)
	{
		if (s_m_oApplicationContext == null)
		{
			LogE("MobileTogetherActivityBase", "getResourceStringForLang: Application context is null");
			return "";
		}
		Resources oResources = s_m_oApplicationContext.getResources();
		if (oResources == null)
		{
			LogE("MobileTogetherActivityBase", "getResourceStringForLang: Resource is null");
			return "";
		}
		Configuration oConfiguration = new Configuration(oResources.getConfiguration());
		Locale oSavedLocale = oConfiguration.locale;
		oConfiguration.locale = new Locale("en");
		Resources oEnglishResources = new Resources(oResources.getAssets(), oResources.getDisplayMetrics(), oConfiguration);
		String[] saNames = new String[naResourceIDs.length];
		try
		{
			for (int i = 0; i < naResourceIDs.length; ++i)
				saNames[i] = oEnglishResources.getString(naResourceIDs[i]);
		}
		catch (Resources.NotFoundException e)
		{
			e.printStackTrace();
			saNames = null;
		}
		// Restore the original locale on the shared assets
		oConfiguration.locale = oSavedLocale;
		new Resources(oResources.getAssets(), oResources.getDisplayMetrics(), oConfiguration);
		return saNames;
	}

	/**
	 * getIdentifier returns 0 for an unknown name, which matches the 0 returned when the context
	 * or resources are missing.
	 */
	static int getResourceID(String sName)
	{
		if (s_m_oApplicationContext == null)
		{
			LogE("MobileTogetherActivity", "getResourceID: Application context is null");
			return 0;
		}
		Resources oResources = s_m_oApplicationContext.getResources();
		if (oResources == null)
		{
			LogE("MobileTogetherActivity", "getResourceID: Resource is null");
			return 0;
		}
		return oResources.getIdentifier(sName, "string", s_m_oApplicationContext.getPackageName());
	}

	/**
	 * Resolves one string for the given language through a separate Resources object. If that
	 * language has no translation, Android falls back to the default resources. Only an unknown ID
	 * leaves the empty result.
	 */
	public static String getResourceStringForLang(int nResourceID, String sLanguage)
	{
		String sResult = "";
		if (s_m_oApplicationContext == null)
		{
			LogE("MobileTogetherActivityBase", "getResourceStringForLang: Application context is null");
			return "";
		}
		Resources oResources = s_m_oApplicationContext.getResources();
		if (oResources == null)
		{
			LogE("MobileTogetherActivityBase", "getResourceStringForLang: Resource is null");
			return "";
		}
		Configuration oConfiguration = new Configuration(oResources.getConfiguration());
		Locale oSavedLocale = oConfiguration.locale;
		oConfiguration.locale = new Locale(sLanguage);
		Resources oLanguageResources = new Resources(oResources.getAssets(), oResources.getDisplayMetrics(), oConfiguration);
		try
		{
			sResult = oLanguageResources.getString(nResourceID);
		}
		catch (Resources.NotFoundException e)
		{
			e.printStackTrace();
		}
		// Restore the original locale on the shared assets
		oConfiguration.locale = oSavedLocale;
		new Resources(oResources.getAssets(), oResources.getDisplayMetrics(), oConfiguration);
		return sResult;
	}

	static boolean IsCreated()
	{
		// True once the static created-activity field has been set.
		return s_m_oCreatedActivity != null ? true : false;
	}

    /**
     * Returns three slots: response body, response headers and status code as a string. When no
     * network is available, only slot 0 is set, with a message, and slots 1 and 2 stay null, which
     * is how callers can tell this case apart.
     */
    static Object MakeHttpRequest(long lRootPGUID, String sHTTPMethod, String sURL, byte[] baContent, int nTimeout, String[] saHeaders)
			throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException
    {
		Object[] aResults=new Object[3];

    	if(!isNetworkAvailable())
    	{
            if(s_m_oApplicationContext != null)
                aResults[0] = s_m_oApplicationContext.getString(R.string.mobcore_NoNetworkConnection);
            else
                aResults[0] = "Mobile data turned off. Connect to Wi-Fi network instead or turn on mobile data and try again.";

    		return aResults;
    	}

		OkHttpManager okHttpManager = new OkHttpManager();
		StringBuilder oRespBody = new StringBuilder();
		StringBuilder oRespHeaders = new StringBuilder();
		// A one-element array serves as an out parameter so performRequest can hand back the
		// status code.
		int[] bResponseCode = new int[1];

		// The workflow is looked up before the request so that its server can be found afterwards.
		WorkflowState workflowState = WorkflowManager.getInstance().getWorkflow(lRootPGUID);

		// Registering the manager as the cancel callback lets the running task cancel this
		// request; it is cleared again once performRequest returns.
		if(m_Task != null)
			m_Task.setCancelCallback(okHttpManager);

		okHttpManager.performRequest(sHTTPMethod, sURL, saHeaders,
				nTimeout, baContent, oRespHeaders,
				oRespBody, bResponseCode);

		if(m_Task != null)
			m_Task.setCancelCallback(null);

		aResults[0] = oRespBody.toString();
		aResults[1] = oRespHeaders.toString();
		aResults[2] = String.valueOf(bResponseCode[0]);

		// An ID of 0 or an unknown workflow skips this step. Otherwise the matching server's
		// pending port is flushed, and the server is told whether the body came back empty.
		if(lRootPGUID != 0 && workflowState != null)
		{
			String sServerName = workflowState.getServer();
			AppSettings.ServerConfig server = AppSettings.getInstance().findServerByName(sServerName);
			if(server != null)
			{
				server.flushPendingPort(oRespBody.length() == 0);
			}
			else
				LogE("MobileTogetherActivity", "MakeHttpRequest: k_oServer is null!");
		}
		return aResults;
	}

}
