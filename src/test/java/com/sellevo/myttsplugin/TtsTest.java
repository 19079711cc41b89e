/*
 * Tests tts's static methods as Unity calls them, with Robolectric shadows playing TextToSpeech,
 * the package manager, settings and toasts. setUp clears tts's static engine state and installs
 * two engines, Alpha and Beta, with Beta as the system default and only US English available. It
 * also redirects System.out into a buffer, so the stubbed UnitySendMessage output can be asserted.
 * Robolectric never delivers onInit, so every call that constructs an engine must be followed by
 * started(), which delivers the status to the newest instance and drains the main looper.
 * UnityHostExample reuses installEngine.
 */
package com.sellevo.myttsplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Calls tts as Unity does, with Robolectric playing the device. */
@RunWith(RobolectricTestRunner.class)
public class TtsTest {
    /**
     * Collects everything printed during a test, including the stubbed messages to Unity; stdout
     * is kept so tearDown can restore it.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Activity activity;

    /** Installs a TTS engine the way TextToSpeech finds one. */
    public static void installEngine(Activity activity, String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = pkg;
        // The service name is derived from the package, so each installed engine has a distinct
        // component.
        info.serviceInfo.name = pkg + ".TtsService";
        // This label is what the engine name getters return, e.g. "Beta" for com.beta.
        info.serviceInfo.nonLocalizedLabel = label;
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        // The same ResolveInfo is registered for the bare action and for the action restricted to
        // the package, so lookups of either form find the engine.
        Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(intent).setPackage(pkg), info);
    }

    @Before
    public void setUp() {
        // The static fields would otherwise keep an engine from an earlier test in the same
        // sandbox.
        ReflectionHelpers.setStaticField(tts.class, "textToSpeech", null);
        ReflectionHelpers.setStaticField(tts.class, "nowEngineName", "");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        installEngine(activity, "com.alpha", "Alpha");
        installEngine(activity, "com.beta", "Beta");
        // Making com.beta the default is why tests expect "com.beta" and "Beta" rather than the
        // first installed engine.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, "com.beta");
        // Only Locale.US is available, so checks for fr-FR report it missing.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    /** Delivers onInit to the engine that the last call created, as the device would. */
    private static TextToSpeech started(int status) {
        // Must follow the call that constructed the engine, since it takes the last instance
        // created.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(status);
        // Lets Runnables posted while handling onInit, such as toasts, run before the assertions.
        ShadowLooper.idleMainLooper();
        return engine;
    }

    private TextToSpeech start() {
        tts.initialize(activity, "en-US");
        return started(TextToSpeech.SUCCESS);
    }

    @Test
    public void initializeSetsLanguageAndRemembersDefaultEngine() {
        assertEquals(Locale.US, shadowOf(start()).getCurrentLanguage());
        assertEquals("com.beta", ReflectionHelpers.getStaticField(tts.class, "nowEngineName"));
    }

    @Test
    public void initializeFailuresAreReportedOrLogged() {
        tts.initialize(activity, "en");
        // "en" has no country and gives new Locale("en"). The language is still set even though
        // onInit reported ERROR.
        assertEquals(new Locale("en"), shadowOf(started(TextToSpeech.ERROR)).getCurrentLanguage());
        assertEquals("請安裝Google TTS", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void initializeWithEngineReplacesOnlyAnotherEngine() {
        TextToSpeech first = start();
        // com.alpha differs from the current engine com.beta, so a new instance is created.
        tts.initialize(activity, "en-US", "com.alpha");
        TextToSpeech alpha = started(TextToSpeech.SUCCESS);
        assertNotSame(first, alpha);
        // The same engine again reuses the instance and only switches its language to France.
        tts.initialize(activity, "fr-FR", "com.alpha");
        assertSame(alpha, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(Locale.FRANCE, shadowOf(alpha).getCurrentLanguage());
    }

    @Test
    public void speakFlushesOrQueuesAndTellsUnityWhenDone() {
        TextToSpeech engine = start();
        tts.speechFrush(activity, "Hello");
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(engine).getQueueMode());
        // The finished callback reaches Unity only after the main looper runs, with an empty
        // message.
        ShadowLooper.idleMainLooper();
        assertTrue(unity.toString().contains("Unity <- TTSController.OnTTSFinished(\"\")"));
        tts.speechAdd(activity, "World");
        assertEquals("World", shadowOf(engine).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(engine).getQueueMode());

        // Reads TextToSpeech's private listener field to simulate an engine error directly. The
        // error opens TTS settings and shows a toast once the looper drains.
        UtteranceProgressListener listener = ReflectionHelpers.getField(engine, "mUtteranceProgressListener");
        listener.onError("messageID");
        ShadowLooper.idleMainLooper();
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("請安裝需要的語言包", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speakWithoutEngineOnlyStartsOne() {
        // With no engine, the call only constructs one with en-US, and the text is never spoken,
        // even after onInit.
        tts.speechFrush(activity, "Lost");
        TextToSpeech engine = started(TextToSpeech.SUCCESS);
        assertNull(shadowOf(engine).getLastSpokenText());
        assertEquals(Locale.US, shadowOf(engine).getCurrentLanguage());
    }

    @Implements(TextToSpeech.class)
    public static class ShadowUnavailableTextToSpeech extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            return TextToSpeech.ERROR;
        }
    }

    @Test
    @Config(shadows = ShadowUnavailableTextToSpeech.class)
    public void failedSpeakStartsANewEngine() {
        TextToSpeech engine = start();
        tts.speechFrush(activity, "Hello", 1f, 1f, 1f);
        // After a failed speak, tts constructs a fresh TextToSpeech instead of keeping the old
        // one.
        assertNotSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void speakWithVolumeRateAndPitchChangesOnlyNonZero() {
        TextToSpeech engine = start();
        // Volume 0.5 travels in the per-utterance params. Rate 1.5 and pitch 2 are set on the
        // engine, which stores them as percentages: 150 and 200.
        tts.speechFrush(activity, "Loud", 0.5f, 1.5f, 2f);
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0);
        ShadowLooper.idleMainLooper();
        assertTrue(unity.toString().contains("Unity <- TTSController.OnTTSFinished(\"\")"));
        // Zeros mean "leave unchanged": no volume key is sent, and rate and pitch stay at 150 and
        // 200.
        tts.speechAdd(activity, "Same", 0, 0, 0);
        assertEquals("Same", shadowOf(engine).getLastSpokenText());
        assertFalse(ShadowTextToSpeech.getLastParams().containsKey(TextToSpeech.Engine.KEY_PARAM_VOLUME));
        Bundle settings = ReflectionHelpers.getField(engine, "mParams");
        assertEquals(150, settings.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(200, settings.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    @Test
    public void stopAndShutDown() {
        TextToSpeech engine = start();
        tts.speechFrush(activity, "Hello");
        tts.stop(activity);
        assertTrue(shadowOf(engine).isStopped());
        tts.shotDown();
        assertTrue(shadowOf(engine).isShutdown());
    }

    @Test
    public void openTTSSettingStartsSettingsInNewTask() {
        tts.openTTSSetting(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.TTS_SETTINGS", intent.getAction());
        // assertEquals requires NEW_TASK to be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void enginesAreNullBeforeInitializeThenListed() {
        // All four getters return null until an engine exists.
        assertNull(tts.getDefaultEngineName());
        assertNull(tts.getDefaultEnginePkg());
        assertNull(tts.getEnginePkgArray());
        assertNull(tts.getEngineNameArray());
        start();
        assertEquals("Beta", tts.getDefaultEngineName());
        assertEquals("com.beta", tts.getDefaultEnginePkg());
        // Lists follow installation order, Alpha then Beta.
        assertArrayEquals(new String[]{"com.alpha", "com.beta"}, tts.getEnginePkgArray());
        assertArrayEquals(new String[]{"Alpha", "Beta"}, tts.getEngineNameArray());
    }

    @Test
    public void isEnableStartsEngineFirstThenChecksLanguage() {
        // Without an engine it returns false and constructs one; once onInit arrives, it answers
        // from language availability.
        assertFalse(tts.IsEnable(activity, "en-US"));
        started(TextToSpeech.SUCCESS);
        assertTrue(tts.IsEnable(activity, "en-US"));
        assertFalse(tts.IsEnable(activity, "fr-FR"));
    }

    @Test
    public void showToastOnUiThread() {
        tts.showToast("Short", false);
        // The toast is posted to the UI thread, so it appears only after the looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("Short", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void sendMessageGoesToUnity() {
        tts.SendMessage("hi");
        // The captured line shows the message goes to the Unity object "tts", method "toast".
        assertTrue(unity.toString().contains("Unity <- tts.toast(\"hi\")"));
    }
}
