/*
 * Runs the app once from the command line, playing Android, the user and the Dart side. main
 * passes its arguments into the Robolectric test through a system property, and run() starts the
 * activity, grants whatever it requested, starts recognition with the first argument as pid, says
 * each further argument in order, then stops and tears the activity down. Log output and
 * everything the Dart side receives are printed to standard output.
 */
package com.welvirix.blocks_danbao;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.baidu.speech.EventManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric and plays its hosts: Android, the user who grants the
 * permissions and speaks, and the Dart side on the two channels. Arguments: the pid, then the
 * phrases to say, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static void main(String[] args) {
        // Robolectric runs the app in a sandbox of its own; the arguments reach it as a property.
        System.setProperty("start.args", String.join("\n", args));
        // Each failure's trace goes to standard error, and the exit status is 1 if any test
        // failed, 0 otherwise.
        Result result = JUnitCore.runClasses(StartExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // Sends Log output, such as each event the recognizer is sent, to standard output.
        ShadowLog.stream = System.out;
        String[] args = System.getProperty("start.args").split("\n");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Null when nothing was requested, as when every permission is already granted.
        if (request != null) {
            // Granting in the shadow first makes later permission checks pass; the result array
            // then reports each one granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }

        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        dart.listen("baidu_asr_offline_event", direction -> System.out.println("Dart got direction: " + direction));
        MethodChannel.Result answers = new MethodChannel.Result() {
            public void success(Object answer) { System.out.println("Dart got answer: " + answer); }
            public void notImplemented() { System.out.println("Dart got: not implemented"); }
        };
        dart.invokeMethod("baidu_asr_offline", "start", args[0], answers);
        // Skips args[0], the pid; with only a pid given, no phrase is said.
        for (String phrase : Arrays.asList(args).subList(1, args.length)) {
            System.out.println("User says: " + phrase);
            EventManager.say(phrase);
        }
        dart.invokeMethod("baidu_asr_offline", "stop", null, answers);
        // Pausing ends listening and destroy releases the recognizer, as MainActivityTest checks.
        controller.pause().stop().destroy();
    }
}
