package ru.dalvibex.ref.enkuen.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import java.util.Locale;

import org.a.a_2;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/* TextSpeaker through WordActivity's speech button */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

	private ActivityController<WordActivity> screen;

	@Before
	public void setUp() throws Exception {
		Fixture.install(false);
	}

	@After
	public void tearDown() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* opens Fixture.WORDS[index] in WordActivity (pausing the screen before); then the engine reports it is ready */
	private WordActivity open(int index) {
		Object[] w = Fixture.WORDS[index];
		Intent intent = new Intent(Fixture.app(), WordActivity.class).putExtra("dictid", (Integer) w[0]).putExtra("word", (String) w[1])
				.putExtra("caseword", (String) w[2]).putExtra("descrhtml", (String) w[3]).putExtra("direction", (Integer) w[4]);
		if (screen != null) screen.pause().stop();
		screen = Robolectric.buildActivity(WordActivity.class, intent).setup();
		shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return screen.get();
	}

	private static TextToSpeech engine() {
		return ShadowTextToSpeech.getLastTextToSpeechInstance();
	}

	private static View button(WordActivity activity) {
		return activity.findViewById(R.id.word_SpeechButton);
	}

	private static String pressAndToast(WordActivity activity) {
		button(activity).performClick();
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		return toast == null ? null : toast.toString();
	}

	// the engine, having the direction's locale, speaks the word in that locale
	@Test
	public void engineSpeaksInTheDirectionsLocale() throws Exception {
		// the engine has a British English voice (a variant): en_GB is LANG_COUNTRY_AVAILABLE
		ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB", "x"));
		WordActivity activity = open(0);
		assertNull(pressAndToast(activity));
		assertEquals("apple", shadowOf(engine()).getLastSpokenText());
		assertEquals(Locale.UK, shadowOf(engine()).getCurrentLanguage());
	}

	// without the locale English goes to the online library with voiceFor's voice; Kurdish has neither: no button
	@Test
	public void librarySpeaksEnglishAndKurdishHasNoButton() throws Exception {
		Fixture.online();
		WordActivity activity = open(0);
		assertEquals(View.VISIBLE, button(activity).getVisibility());
		assertNull(pressAndToast(activity));
		assertNull(shadowOf(engine()).getLastSpokenText());
		a_2 player = a_2.a(activity);
		assertEquals("ukenglishfemale", player.voice);
		assertEquals("apple", player.text);
		assertEquals(View.GONE, button(open(6)).getVisibility());
	}

	// offline the online path toasts no_internet_connection; a press while the library plays toasts err_sdkbusy
	@Test
	public void toastsWhenOfflineAndWhenTheLibraryIsBusy() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) Fixture.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		WordActivity activity = open(0);
		assertEquals(Fixture.app().getString(R.string.no_internet_connection), pressAndToast(activity));
		ShadowToast.reset();
		Fixture.online();
		assertNull(pressAndToast(activity));
		assertEquals(Fixture.app().getString(R.string.err_sdkbusy), pressAndToast(activity));
	}

}
