/*
 * Wraps one shared Android TextToSpeech instance behind static methods that a Unity player calls,
 * and reports back through UnityPlayer.UnitySendMessage and toasts. An initialize overload creates
 * the instance, optionally bound to a named engine, and applies a locale once the engine finishes
 * init. The speech overloads queue or flush text and attach a progress listener; if speak fails,
 * they shut down and reinitialize with en-US. Every method reads the static textToSpeech field, so
 * initialize must run first. Before then, speaking and checking languages only start
 * initialization, and the engine queries return null.
 */
package com.sellevo.myttsplugin;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class tts {
    /**
     * Shared engine instance; it is null until initialize runs and again after shotDown, and
     * public methods check for that.
     */
    private static TextToSpeech textToSpeech = null;
    /**
     * Package name of the engine in use; the three-argument initialize compares against it to
     * decide whether to rebuild.
     */
    private static String nowEngineName = "";

    /**
     * 送出Unity訊息
     *
     * @param message 送出的訊息
     */
    public static void SendMessage(String message) {
        try {
            // Targets a Unity GameObject named "tts" and its method "toast"; exceptions are
            // printed and swallowed so a failed send doesn't propagate to the caller.
            UnityPlayer.UnitySendMessage("tts", "toast", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void ttsFinishedCallBack() {
        try {
            // Called from onDone, so TTSController.OnTTSFinished fires once for each finished
            // utterance.
            UnityPlayer.UnitySendMessage("TTSController", "OnTTSFinished", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化TTS
     */
    public static void initialize(Activity activity, final String locale) {
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // onInit runs later, and speech() may have set the field to null by then.
                    // setLocale runs even when status is a failure.
                    if (textToSpeech != null) {
                        setLocale(locale);
                        // Records the device default engine, so a later three-argument initialize
                        // naming that same package reuses this instance.
                        nowEngineName = textToSpeech.getDefaultEngine();
                        if (status != TextToSpeech.SUCCESS) {
                            Log.e("MainActivity", "Initilization Failed!");
                            showToast("請安裝Google TTS", true);
                        }
                    }
                }
            });
        } else {
            setLocale(locale);
        }
    }


    private static void setLocale(String locale) {
        // locale looks like "en-US", which becomes Locale("en", "US"); "en" alone becomes Locale("en").
        String[] data = locale.split("-");
        try {
            // setLanguage's result code is ignored here, so an unsupported language only shows up
            // through IsEnable.
            textToSpeech.setLanguage(new Locale(data[0], data.length > 1 ? data[1] : ""));
        } catch (Exception e) {
            Log.d("tts", e.toString());
        }
    }

    public static void initialize(final Activity activity, final String locale, final String engineName) {
        // Rebuilds when there is no instance or the requested package differs, e.g. current "a.b"
        // and request "c.d"; the old instance is shut down before the new one replaces it.
        if (textToSpeech == null || !nowEngineName.equals(engineName)) {
            shotDown();
            textToSpeech = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // nowEngineName is set only when init reports back, whatever the status, so a
                    // repeat call for the same engine before onInit still rebuilds.
                    nowEngineName = engineName;
                    setLocale(locale);
                }
            }, engineName);
        } else {
            setLocale(locale);
        }
    }


    public static void speechAdd(final Activity activity, String message) {
        // QUEUE_ADD appends after what is already speaking; the Frush variants use QUEUE_FLUSH,
        // which drops pending utterances.
        speech(activity, message, TextToSpeech.QUEUE_ADD);
    }

    public static void speechAdd(final Activity activity, String message, final float volume, final float speed, final float pitch) {
        speech(activity, message, TextToSpeech.QUEUE_ADD, volume, speed, pitch);
    }

    public static void speechFrush(final Activity activity, String message) {
        speech(activity, message, TextToSpeech.QUEUE_FLUSH);
    }

    public static void speechFrush(final Activity activity, String message, final float volume, final float speed, final float pitch) {
        speech(activity, message, TextToSpeech.QUEUE_FLUSH, volume, speed, pitch);
    }

    public static void stop(final Activity activity) {
        if (textToSpeech != null) {
            // Stops current and queued speech but keeps the instance, unlike shotDown.
            textToSpeech.stop();
        }
    }


    /**
     * Shuts the instance down and clears the field, so the next call starts a new one.
     */
    public static void shotDown() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }


    public static void openTTSSetting(final Activity activity) {
        Intent intent = new Intent();
        // Opens the system TTS settings screen as a new task.
        intent.setAction("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }


    private static void setTtsListener(final Activity activity) {
        // Replaced on every speak call, capturing the latest activity for the error path.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {
                ttsFinishedCallBack();
            }

            @Override
            public void onError(String utteranceId) {
                // Any utterance error sends the user to TTS settings and shows a toast asking for
                // the language pack.
                openTTSSetting(activity);
                showToast("請安裝需要的語言包", true);
            }

            @Override
            public void onStart(String utteranceId) {

            }
        });
    }


    private static void speech(final Activity activity, String message, final int way) {
        if (textToSpeech == null) {
            // With no instance the message is dropped: this only starts en-US initialization, so
            // callers must speak again after onInit.
            initialize(activity, "en-US");
            return;
        }

        setTtsListener(activity);

        HashMap<String, String> params = new HashMap<>();
        // Every utterance shares the id "messageID", so the listener cannot tell messages apart.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID");
        // A negative return (ERROR) means the request was not queued.
        int value = textToSpeech.speak(message, way, params);
        if (value < 0) {

            Log.e("EasyTextToSpeech ", "TextToSpeech is not available");
            // Restarting with the default engine and en-US discards any engine or locale chosen
            // earlier, and this message is not retried.
            shotDown();
            initialize(activity, "en-US");
        }
    }

    /**
     * Same null and failure handling, listener and utterance id as the overload above.
     */
    private static void speech(final Activity activity, String message, final int way, final float volume, float speed, float pitch) {
        if (textToSpeech == null) {
            initialize(activity, "en-US");
            return;
        }

        // Zero leaves the previous rate, which persists on the shared instance across later calls;
        // 1.0 is normal, so 2 doubles the speed.
        if (speed != 0) {
            textToSpeech.setSpeechRate(speed);
        }
        if (pitch != 0) {
            textToSpeech.setPitch(pitch);
        }

        setTtsListener(activity);

        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID");
        // Zero means the engine's default volume, not silence.
        if (volume != 0) {
            params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(volume));
        }

        int value = textToSpeech.speak(message, way, params);
        if (value < 0) {
            Log.e("EasyTextToSpeech ", "TextToSpeech is not available");
            shotDown();
            initialize(activity, "en-US");
        }
    }




    public static String getDefaultEngineName() {

        if (textToSpeech == null) {
            return null;
        }

        // Maps the default engine package to its display label; if no listed engine matches, the
        // result is an empty string, and if getEngines throws, the package name is returned.
        String ans = textToSpeech.getDefaultEngine();
        try {
            List<TextToSpeech.EngineInfo> list = textToSpeech.getEngines();
            String label = "";
            for (TextToSpeech.EngineInfo engine : list) {
                if (engine.name.equals(ans)) {
                    label = engine.label;
                }
            }
            ans = label;
        } catch (Exception e) {
            // engine list unavailable: keep the default engine package name
        }
        return ans;
    }

    /**
     * 獲得預設的Engine
     *
     * @return 預設Engine
     */
    public static String getDefaultEnginePkg() {
        if (textToSpeech == null) {
            return null;
        }
        // Returns the default package when it appears in getEngines, an empty string when it
        // doesn't, and the raw default if the list can't be read.
        String ans = textToSpeech.getDefaultEngine();
        try {
            List<TextToSpeech.EngineInfo> list = textToSpeech.getEngines();
            String pkg = "";
            for (TextToSpeech.EngineInfo engine : list) {
                if (engine.name.equals(ans)) {
                    pkg = engine.name;
                }
            }
            ans = pkg;
        } catch (Exception e) {
            // engine list unavailable: keep the default engine package name
        }
        return ans;
    }

    public static String[] getEnginePkgArray() {


        if (textToSpeech == null) {
            return null;
        }

        List<TextToSpeech.EngineInfo> list;
        try {
            list = textToSpeech.getEngines();

        } catch (Exception e) {
            return null;
        }

        // Entries follow getEngines order, so this matches getEngineNameArray index for index when
        // both read the same list.
        String[] ans = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ans[i] = list.get(i).name;
        }

        return ans;
    }

    public static String[] getEngineNameArray() {


        if (textToSpeech == null) {
            return null;
        }

        List<TextToSpeech.EngineInfo> list;
        try {
            list = textToSpeech.getEngines();

        } catch (Exception e) {
            Log.e("tts", e.toString());
            return null;
        }

        String[] ans = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ans[i] = list.get(i).label;
        }

        return ans;
    }

    public static boolean IsEnable(final Activity activity, String locale) {
        if (textToSpeech == null) {
            Log.e("EasyTextToSpeech", "isEnable need to call after done initialize");
            // Calling this before initialization starts it with the given locale and reports
            // false; call again after onInit for a real answer.
            initialize(activity, locale);
            return false;
        } else {
            String[] data = locale.split("-");
            // isLanguageAvailable returns zero or higher when the language is supported, up to
            // country and variant matches, and a negative code otherwise, hence the >= 0 test.
            return textToSpeech.isLanguageAvailable(new Locale(data[0], data.length > 1 ? data[1] : "")) >= 0;
        }
    }


    public static void showToast(final String content, final boolean isLong) {
        // Toasts must be shown on the UI thread; posting to Unity's current activity lets TTS
        // callback threads call this.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, content, (isLong) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

}
