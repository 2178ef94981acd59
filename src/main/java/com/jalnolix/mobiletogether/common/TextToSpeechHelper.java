/*
 * Wraps the Android TextToSpeech engine and feeds its progress back to the working activity. The
 * constructor starts the engine and sets ready once initialization succeeds; the progress listener
 * posts start, done and error callbacks to the main looper, where they become startActionUndo,
 * startActionSave or startActionByString with a localized message. speak reads the text and
 * language from the activity's API, applies the language only if the engine reports it available,
 * and replaces anything still queued. stopSpeaking sets stopped so the next onDone does not
 * trigger a save; shutdown releases the engine and nulls tts, after which speak, stopSpeaking and
 * isSpeaking do nothing.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.jalnolix.mobiletogether.R;

import java.util.Locale;

class TextToSpeechHelper
{

	TextToSpeech tts = null;
	/**
	 * Set only by onInit after a non-error status; speak is silently ignored until then.
	 */
	boolean ready = false;
	/**
	 * Reset by speak and set by stopSpeaking, so a done callback after a stop skips the save
	 * action.
	 */
	boolean stopped = false;

	TextToSpeechHelper(Context context)
	{
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener()
		{
			@Override
			public void onInit(int status)
			{
				if (status != TextToSpeech.ERROR)
				{
					// If shutdown ran before initialization finished, tts is null and ready stays
					// false.
					if (tts != null)
					{
						ready = true;
					}
				}
			}
		});

		tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
		{
			@Override
			public void onDone(String utteranceId)
			{
				if (!stopped)
				{
					// Engine callbacks arrive on a worker thread, so the activity is called from a
					// runnable posted to the main looper.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{

						@Override
						public void run()
						{
							getActivity().startActionSave();
						}
					});
				}
			}

			@Override
			public void onError(String utteranceId)
			{
				// deprecated
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{

					@Override
					public void run()
					{
						String msg = MobileTogetherActivityBase.getResourceString(R.string.error_ontexttospeech) + MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_unknown);
						getActivity().startActionByString(msg);
					}
				});
			}

			@Override
			public void onStart(String utteranceId)
			{
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{

					@Override
					public void run()
					{
						getActivity().startActionUndo();
					}
				});
			}

			@Override
			public void onError(String utteranceId, int errorCode)
			{
				String error = MobileTogetherActivityBase.getResourceString(R.string.error_ontexttospeech);
				// Codes not listed leave only the prefix message.
				switch (errorCode)
				{
				case TextToSpeech.ERROR:
					error += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_generic);
					break;
				case TextToSpeech.ERROR_INVALID_REQUEST:
					error += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_invalid_request);
					break;
				case TextToSpeech.ERROR_NETWORK:
					error += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_network);
					break;
				case TextToSpeech.ERROR_NETWORK_TIMEOUT:
					error += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_networktimeout);
					break;
				case TextToSpeech.ERROR_NOT_INSTALLED_YET:
					error += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_notinstalledyet);
					break;
				case TextToSpeech.ERROR_OUTPUT:
					error += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_output);
					break;
				case TextToSpeech.ERROR_SERVICE:
					error += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_service);
					break;
				case TextToSpeech.ERROR_SYNTHESIS:
					error += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_synthesis);
					break;
				}

				final String finalerror = error;

				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						getActivity().startActionByString(finalerror);
					}
				});
			}
		});

	}

	MobileTogetherWorkingActivity getActivity()
	{
		return MobileTogetherWorkingActivity.getInstance();
	}

	boolean isSpeaking()
	{
		return tts != null && tts.isSpeaking();
	}

	void shutdown()
	{
		if (tts != null)
		{
			tts.shutdown();
		}
		tts = null;
	}

	void speak()
	{
		if (ready && tts != null)
		{
			stopped = false;
			String text = getActivity().GetApi().getTextToSpeechText();
			Locale inputLocale = null;
			String localeString = getActivity().GetApi().getTextToSpeechLanguage();
			if (localeString != null && localeString.length() > 0)
			{
				// For example, "en-US" gives Locale("en", "US") and "de" gives Locale("de"); parts
				// after the second are ignored. An unavailable language leaves the engine's
				// previous language in effect.
				String[] lang = localeString.split("-");
				if (lang.length > 1)
				{
					inputLocale = new Locale(lang[0], lang[1]);
				}
				else
				{
					inputLocale = new Locale(lang[0]);
				}
				int res = tts.isLanguageAvailable(inputLocale);
				if (res == TextToSpeech.LANG_AVAILABLE || res == TextToSpeech.LANG_COUNTRY_AVAILABLE || res == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
				{
					tts.setLanguage(inputLocale);
				}
			}

			// QUEUE_FLUSH drops any utterance still queued, and the fixed utterance id means the
			// listener cannot tell one request from another.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "myMessageID");
		}
	}

	void stopSpeaking()
	{
		if (tts != null)
		{
			stopped = true;
			tts.stop();
		}
	}

	boolean isLanguageSupported(String localeString)
	{
		Locale loc;
		// Parses like speak, but tts must be non-null here, since it is used without a check.
		String[] lang = localeString.split("-");
		if (lang.length > 1)
		{
			loc = new Locale(lang[0], lang[1]);
		}
		else
		{
			loc = new Locale(lang[0]);
		}
		int res = tts.isLanguageAvailable(loc);
		if (res == TextToSpeech.LANG_AVAILABLE || res == TextToSpeech.LANG_COUNTRY_AVAILABLE || res == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
