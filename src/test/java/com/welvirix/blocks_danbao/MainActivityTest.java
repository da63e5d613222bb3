/*
 * Drives MainActivity under Robolectric from both of its outer sides: the Android host (permission
 * requests, lifecycle) and the Dart side, which calls methods on "baidu_asr_offline" and listens
 * on "baidu_asr_offline_event" through the engine's messenger. Every event sent to the recognizer
 * is logged under the "EventManager" tag, so sent() reads back, in order, what the activity told
 * it. EventManager.say speaks a phrase into the microphone, and directions collects what reaches
 * the listening Dart side. The messenger exists only after setup(), so each test begins with
 * startApp() or listenAndStart().
 */
package com.welvirix.blocks_danbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.baidu.speech.EventManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The four permissions the activity is expected to request at start-up, in this order; the
     * grant test reuses the same array.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ActivityController<MainActivity> controller;
    private BinaryMessenger messenger;
    /**
     * Filled by the event sink that listenAndStart registers; each element is one direction sent
     * to the Dart side.
     */
    private final List<Object> directions = new ArrayList<>();

    private void startApp() {
        // setup() runs create, start and resume, so the engine and its channels exist before the
        // messenger is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /**
     * The messenger hands the call to the handler at once, so answers are in the list on return;
     * success(null) shows as a null element, and an unregistered channel leaves the list empty.
     */
    private List<Object> call(String method, Object arguments) {
        List<Object> answers = new ArrayList<>();
        messenger.invokeMethod("baidu_asr_offline", method, arguments, new MethodChannel.Result() {
            public void success(Object answer) { answers.add(answer); }
            public void notImplemented() { answers.add("not implemented"); }
        });
        return answers;
    }

    private void listenAndStart() {
        startApp();
        messenger.listen("baidu_asr_offline_event", directions::add);
        // "1537" is the pid as a string; asr.start later carries it as the number 1537.
        call("start", "1537");
    }

    /**
     * One message per log line under the recognizer's tag, for example "asr.stop null" when stop
     * is sent without params.
     */
    private List<String> sent() {
        return ShadowLog.getLogsForTag("EventManager").stream().map(log -> log.msg)
                .collect(Collectors.toList());
    }

    @Test
    public void startUpRequestsMissingPermissionsAndLoadsTheGrammarFromAssets() {
        startApp();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        assertEquals("com.welvirix.blocks_danbao", controller.get().getPackageName());
        // Android's JSONObject writes "/" as "\/".
        assertEquals(Arrays.asList("asr.kws.load {\"decoder\":2,\"grammar\":\"assets:\\/\\/baidu_speech_grammar.bsg\"}",
                "grammar assets://baidu_speech_grammar.bsg: 107 phrases"), sent());
    }

    @Test
    public void startUpRequestsNothingWhenAllIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        startApp();
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void permissionAnswerLogsTheNames() {
        startApp();
        // new int[4] holds four zeros, which equal PackageManager.PERMISSION_GRANTED, so this
        // answers that all four were granted.
        controller.get().onRequestPermissionsResult(123, PERMISSIONS, new int[4]);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(MainActivity.class.getName());
        assertEquals(Arrays.toString(PERMISSIONS), logs.get(logs.size() - 1).msg);
    }

    @Test
    public void startSendsThePidStopSendsStopAndOtherMethodsAreNotImplemented() {
        startApp();
        assertEquals(Arrays.asList("start success"), call("start", "1537"));
        // Index 2 because start-up already logged the grammar load and the phrase count at 0 and
        // 1.
        assertEquals("asr.start {\"pid\":1537,\"accept-audio-volume\":false}", sent().get(2));
        assertEquals(Arrays.asList((Object) null), call("stop", null));
        assertEquals(Arrays.asList("not implemented"), call("pause", null));
        // The unimplemented pause sent nothing, so stop's event is the only one logged after
        // start.
        assertEquals(Arrays.asList("asr.stop null"), sent().subList(3, sent().size()));
    }

    @Test
    public void spokenCommandsReachTheListeningDartSide() {
        listenAndStart();
        // Each say delivers an interim and then a final asr.partial; only the final one yields a
        // direction, so five phrases give five entries.
        EventManager.say("向前走");
        EventManager.say("退");
        EventManager.say("turn left");
        EventManager.say("左转");
        EventManager.say("右转");
        assertEquals(Arrays.asList("forward", "backward", "left", "left", "right"), directions);
    }

    @Test
    public void afterDartCancelsCommandsReachNothing() {
        listenAndStart();
        messenger.cancel("baidu_asr_offline_event");
        EventManager.say("向前走");
        assertEquals(Arrays.asList(), directions);
    }

    @Test
    public void pauseCancelsAndDestroyCancelsUnloadsAndUnregisters() {
        listenAndStart();
        controller.pause();
        // The cancel clears the recognizer's listening state; the start below makes it listen
        // again, so the last check shows that destroy itself stops commands.
        assertEquals("asr.cancel {}", sent().get(sent().size() - 1));
        call("start", "1537");
        int before = sent().size();
        controller.stop().destroy();
        assertEquals(Arrays.asList("asr.cancel {}", "asr.kws.unload null"), sent().subList(before, sent().size()));
        EventManager.say("向前走");
        assertEquals(Arrays.asList(), directions);
    }

    // The rules that the spoken commands rest on.

    @Test
    public void longerPhraseBeatsAShorterOneInsideIt() {
        listenAndStart();
        EventManager.say("左转弯");
        assertEquals(Arrays.asList("left_forward"), directions);
    }

    @Test
    public void phraseBeatsTheSingleKeywordsInsideIt() {
        listenAndStart();
        EventManager.say("向左上角走");
        assertEquals(Arrays.asList("left_forward"), directions);
    }

    @Test
    public void interimResultSendsNothing() {
        listenAndStart();
        // Calls the listener directly with only an interim result, so nothing should be forwarded
        // even though the text holds a command.
        controller.get().onEvent("asr.partial", "{\"result_type\":\"partial_result\",\"best_result\":\"向前走\"}", null, 0, 0);
        assertEquals(Arrays.asList(), directions);
    }

    @Test
    public void otherEventSendsNothing() {
        listenAndStart();
        // A final result under an event name other than asr.partial: forwarding depends on the
        // event name as well as the result type.
        controller.get().onEvent("asr.finish", "{\"result_type\":\"final_result\",\"best_result\":\"向前走\"}", null, 0, 0);
        assertEquals(Arrays.asList(), directions);
    }

    @Test
    public void textWithoutACommandWordSendsNothing() {
        listenAndStart();
        EventManager.say("你好");
        assertEquals(Arrays.asList(), directions);
    }
}
