/*
 * Speaks text in one of two configured languages, chosen by a direction value in which 0 is
 * treated as 1. speak first looks for an engine-supported device locale matching the direction's
 * language code. If there is none, it maps the code to an online voice name and plays the text
 * through the a_2 player; failing both, it shows a toast. The engine starts asynchronously in the
 * constructor, and onInit sets ready, so locale lookups report nothing until initialisation
 * succeeds. isSpeaking is shared by the engine progress callbacks and the player listener.
 */
package ru.dalvibex.ref.enkuen.free;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

import org.a.a_2;
import org.a.b_2;

public class TextSpeaker extends UtteranceProgressListener implements TextToSpeech.OnInitListener {

	/**
	 * Set true when speech starts and false on completion or error, by both speech paths.
	 * speakWithEngine reads it to decide whether to stop or start.
	 */
	private Boolean isSpeaking = false;
	private Boolean ready = false;

	private MyApplication app;
	private NetworkUtils networkUtils;
	private Activity activity;
	private TextToSpeech engine;

	private a_2 player;

	public TextSpeaker(MyApplication _app, Activity _activity, NetworkUtils _networkUtils) {
		app = _app;
		networkUtils = _networkUtils;
		activity = _activity;
		// The engine reports back through onInit later; until then ready stays false.
		engine = new TextToSpeech(app, this);
		engine.setOnUtteranceProgressListener(this);
	}

	@SuppressWarnings("deprecation")
	private void speakLegacy(String text) {
		HashMap<String, String> params = new HashMap<String, String>();
		// On the legacy API, progress callbacks fire only when an utterance id is supplied.
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
		engine.speak(text, TextToSpeech.QUEUE_FLUSH, params);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void speakModern(String text) {
		// This object's hash code serves as the id, so every utterance from one speaker shares the
		// same id.
		String utteranceId = this.hashCode() + "";
		engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
	}

	public String voiceFor(int direction) {
		// The raw resource string is compared case-sensitively, unlike findLocale, which
		// lowercases it. For example, a locale string of RU gives rurussianfemale, while ru gives
		// none.
		String retval = "none";

		if (direction == 0) {
			direction = 1;
		}

		String val = "";
		if (direction == 1) {
			val = app.getString(R.string.direction1locale);
		} else {
			val = app.getString(R.string.direction2locale);
		}

		if (val.equals("CZ")) {
			retval = "eurczechfemale";
		}
		if (val.equals("CS")) {
			retval = "eurczechfemale";
		}
		if (val.equals("RU")) {
			retval = "rurussianfemale";
		}
		if (val.equals("DA")) {
			retval = "eurdanishfemale";
		}
		if (val.equals("ZH")) {
			retval = "chchinesefemale";
		}
		if (val.equals("CN")) {
			retval = "chchinesefemale";
		}
		if (val.equals("HK")) {
			retval = "hkchinesefemale";
		}
		if (val.equals("TW")) {
			retval = "twchinesefemale";
		}
		if (val.equals("KO")) {
			retval = "krkoreanfemale";
		}
		if (val.equals("HU")) {
			retval = "huhungarianfemale";
		}
		if (val.equals("JP")) {
			retval = "jpjapanesefemale";
		}
		if (val.equals("JA")) {
			retval = "jpjapanesefemale";
		}
		if (val.equals("PT")) {
			retval = "eurportuguesefemale";
		}
		if (val.equals("IT")) {
			retval = "euritalianfemale";
		}
		if (val.equals("EL")) {
			retval = "eurgreekfemale";
		}
		if (val.equals("DE")) {
			retval = "eurgermanfemale";
		}
		if (val.equals("ES")) {
			retval = "eurspanishfemale";
		}
		if (val.equals("EN")) {
			retval = "ukenglishfemale";
		}
		if (val.equals("BR")) {
			retval = "brportuguesefemale";
		}
		if (val.equals("FI")) {
			retval = "eurfinnishfemale";
		}
		if (val.equals("FR")) {
			retval = "eurfrenchfemale";
		}
		if (val.equals("NO")) {
			retval = "eurnorwegianfemale";
		}
		if (val.equals("TR")) {
			retval = "eurturkishfemale";
		}
		if (val.equals("PL")) {
			retval = "eurpolishfemale";
		}
		if (val.equals("NL")) {
			retval = "eurdutchfemale";
		}
		if (val.equals("AR")) {
			retval = "arabicmale";
		}
		if (val.equals("SV")) {
			retval = "swswedishfemale";
		}
		if (val.equals("CA")) {
			retval = "eurcatalanfemale";
		}
		return retval;
	}

	public void speakViaLibrary(String voiceName) {
		try {
			// player is replaced on every call, so the listener and the voice set here belong to
			// the newest player.
			player = a_2.a(activity);

			player.a(new b_2() {
				public void a() {
					isSpeaking = true;
				}

				public void b() {
					isSpeaking = false;
				}

				public void c() {
					isSpeaking = false;
				}

				public void d() {
					isSpeaking = false;
				}

				public void a(final Exception e) {
					isSpeaking = false;
					Toast.makeText(app, app.getString(R.string.ttsnotinit), Toast.LENGTH_SHORT).show();
				}
			});

			player.b(voiceName);
		} catch (org.a.b.b e) {
			Toast.makeText(app, app.getString(R.string.ttsnotinit), Toast.LENGTH_SHORT).show();
			isSpeaking = false;
		}
	}

	public void speak(String text, Integer direction) {
		if (direction == 0) {
			direction = 1;
		}

		// The engine path is preferred: a language that has both a device locale and an online
		// voice is always spoken by the engine.
		if (hasLocale(direction)) {
			speakWithEngine(text, direction);
		} else if (hasVoice(direction)) {
			speakOnline(text, direction);
		} else {
			Toast.makeText(app, app.getString(R.string.ttsnotinit), Toast.LENGTH_SHORT).show();
		}

	}

	public Boolean hasLocale(int direction) {
		if (direction == 0) {
			direction = 1;
		}
		Boolean retval = true;
		if (findLocale(direction) == null) {
			retval = false;
		}
		return retval;
	}

	public void speakWithEngine(String text, Integer direction) {
		// This works as a toggle: a call made while speech is playing stops it and speaks nothing
		// new.
		if (isSpeaking) {
			engine.stop();
		} else {
			if (direction == 0) {
				direction = 1;
			}
			Locale locale = findLocale(direction);
			if (locale != null) {
				engine.setLanguage(locale);
				// The four-argument speak exists only from Lollipop on; older devices use the
				// map-based form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					speakModern(text);
				} else {
					speakLegacy(text);
				}
			}
		}
	}

	public Boolean hasVoice(int direction) {
		Boolean retval = true;
		if (direction == 0) {
			direction = 1;
		}
		if (voiceFor(direction).equals("none")) {
			retval = false;
		}
		return retval;
	}

	public void speakOnline(String text, Integer direction) {
		// Connectivity is checked first, so an offline device gets a toast without a player being
		// created.
		if (networkUtils.isOnline(app)) {
			if (direction == 0) {
				direction = 1;
			}
			String voiceName = voiceFor(direction);
			speakViaLibrary(voiceName);
			if (player != null) {
				try {
					// The two library exceptions map to different toasts: one for a busy player,
					// one for a missing connection.
					player.a(text);
				} catch (org.a.b.a e) {
					e.printStackTrace();
					Toast.makeText(app, app.getString(R.string.err_sdkbusy), Toast.LENGTH_SHORT).show();
				} catch (org.a.b.c e) {
					Toast.makeText(app, app.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(app, app.getString(R.string.ttsnotinit), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(app, app.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Mirrors speak's fallback chain: it is false only in the case where speak would show the
	 * not-initialised toast.
	 */
	public Boolean canSpeak(int direction) {
		Boolean retval = false;
		if (direction == 0) {
			direction = 1;
		}
		if (hasVoice(direction)) {
			retval = true;
		}
		if (hasLocale(direction)) {
			retval = true;
		}
		return retval;
	}

	public Locale findLocale(int direction) {
		// Returning null before onInit succeeds makes hasLocale false, so early calls fall through
		// to the online voice.
		if (!ready) {
			return null;
		}

		if (direction == 0) {
			direction = 1;
		}

		String val = "";
		if (direction == 1) {
			val = app.getString(R.string.direction1locale).toLowerCase();
		} else {
			val = app.getString(R.string.direction2locale).toLowerCase();
		}
		Locale[] locales = Locale.getAvailableLocales();
		Boolean foundLanguage = false;

		Locale retval = null;
		// A locale is kept when its language code matches and the engine reports
		// LANG_COUNTRY_AVAILABLE for it; locales supported only at language level are skipped. The
		// loop never breaks, so the last match in getAvailableLocales order wins.
		for (Locale locale : locales) {
			String langIso = locale.getLanguage().toLowerCase();

			if (langIso.equals(val)) {
				if (engine.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
					foundLanguage = true;
					retval = locale;
				}
			}

		}

		// fall back to matching the code against the country
		if (!foundLanguage) {
			// The second pass treats the code as a country. For example, BR matches locales whose
			// country is br, such as pt_BR, when no language uses that code.
			for (Locale locale : locales) {
				String countryIso = locale.getCountry().toLowerCase();

				if (countryIso.equals(val)) {
					if (engine.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
						retval = locale;
					}
				}

			}
		}

		return retval;

	}

	@Override
	public void onStart(String arg0) {
		isSpeaking = true;
	}

	@Override
	public void onDone(String arg0) {
		isSpeaking = false;
	}

	@Override
	public void onError(String arg0) {
		isSpeaking = false;
	}

	@Override
	public void onInit(int status) {
		// Any other status leaves ready unchanged.
		if (status == TextToSpeech.SUCCESS) {
			ready = true;
		} else if (status == TextToSpeech.ERROR) {
			ready = false;
		}
	}

}
