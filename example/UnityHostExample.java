/*
 * Runs a scripted series of tts calls under Robolectric and prints what each returned and what the
 * fake device did afterwards. Engines and languages come from system properties, and then each
 * call is resolved by name and argument count. Its text arguments are converted to the parameter
 * types and the static method is invoked. After each call it reports spoken text and delivers
 * onInit to any newly created TextToSpeech. It then drains the main looper so posted work runs,
 * and prints new toasts and started activities.
 */
package com.sellevo.myttsplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part under Robolectric: calls tts's static methods by name, as Unity's
 * AndroidJavaClass.CallStatic does, and prints what each returned and what the device did.
 * mvn -q test -Dtest=UnityHostExample -Dcalls="initialize|en-US;speechFrush|Hello;getEngineNameArray"
 * -Dengines=package:label,... (the first is the default; empty: none) -Dlanguages=en-US,...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        String engines = System.getProperty("engines", "com.example.tts:Example TTS");
        // An empty property gives no engines here; any other entry must contain a colon, or
        // data[1] throws.
        for (String engine : engines.isEmpty() ? new String[0] : engines.split(",")) {
            String[] data = engine.split(":");
            TtsTest.installEngine(activity, data[0], data[1]);
        }
        // Takes the package of the first entry, so "com.a:A,com.b:B" makes "com.a" the default
        // engine.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, engines.split(":")[0]);
        for (String language : System.getProperty("languages", "en-US").split(",")) {
            // Each language must be language-COUNTRY: "en-US" gives new Locale("en", "US"), while
            // a bare "en" throws on data[1].
            String[] data = language.split("-");
            ShadowTextToSpeech.addLanguageAvailability(new Locale(data[0], data[1]));
        }

        TextToSpeech engine = null;
        Toast toast = null;
        for (String call : System.getProperty("calls", "initialize|en-US;speechFrush|Hello;getEngineNameArray").split(";")) {
            // The bar is escaped because split takes a regular expression.
            String[] parts = call.split("\\|");
            // The count excludes parts[0], the method name, matching how find ignores Activity
            // parameters.
            Method method = find(parts[0], parts.length - 1);
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // given starts at 1 to skip the method name, and Activity parameters take no text. So
            // "speechFrush|Hi|0.5|1|1" on (Activity, String, float, float, float) gives activity,
            // "Hi", 0.5f, 1f, 1f. Any other parameter type receives the raw String.
            for (int i = 0, given = 1; i < types.length; i++) {
                args[i] = types[i] == Activity.class ? activity
                        : types[i] == float.class ? Float.valueOf(parts[given++])
                        : types[i] == boolean.class ? Boolean.valueOf(parts[given++]) : parts[given++];
            }
            // The receiver is null because the tts methods are static.
            Object result = method.invoke(null, args);
            System.out.println(call + " -> " + (result instanceof Object[] ? Arrays.asList((Object[]) result) : result));

            // This checks the engine from earlier calls, before a newly created one replaces it.
            // Clearing the text keeps it from being printed again after later calls.
            if (engine != null && shadowOf(engine).getLastSpokenText() != null) {
                System.out.println("  spoke \"" + shadowOf(engine).getLastSpokenText() + "\", queue mode "
                        + shadowOf(engine).getQueueMode() + ", params " + ShadowTextToSpeech.getLastParams());
                shadowOf(engine).clearLastSpokenText();
            }
            // A new instance means this call constructed an engine, and Robolectric never calls
            // onInit itself. It is given ERROR only when no engines were configured.
            if (ShadowTextToSpeech.getLastTextToSpeechInstance() != engine) {
                engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
                shadowOf(engine).getOnInitListener().onInit(engines.isEmpty() ? TextToSpeech.ERROR : TextToSpeech.SUCCESS);
            }
            // Runs Runnables posted to the main thread, such as toasts or work triggered by
            // onInit, before they are checked.
            ShadowLooper.idleMainLooper();
            // Compared by identity, so each toast is printed once.
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("  toast \"" + ShadowToast.getTextOfLatestToast() + "\", "
                        + (toast.getDuration() == Toast.LENGTH_LONG ? "long" : "short"));
            }
            // getNextStartedActivity removes the intent it returns, so each start is printed once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("  started " + started);
            }
        }
    }

    /**
     * Returns the first public method with this name whose non-Activity parameters number count.
     * Overloads that tie on that count are not told apart, and getMethods gives no fixed order.
     */
    private static Method find(String name, int count) {
        for (Method method : tts.class.getMethods()) {
            long given = Arrays.stream(method.getParameterTypes()).filter(type -> type != Activity.class).count();
            if (method.getName().equals(name) && given == count) {
                return method;
            }
        }
        throw new IllegalArgumentException("tts has no method " + name + " taking " + count + " arguments");
    }
}
