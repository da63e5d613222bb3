/*
 * Bridges a speech recognizer to a Flutter app. Dart calls "start" or "stop" on the
 * baidu_asr_offline method channel, and these become asr.start or asr.stop sends on the
 * EventManager created in onCreate. Recognizer events come back through onEvent. Final results are
 * scanned by callCommand against two phrase tables filled by loadKeyWord, and the matched command
 * name is pushed to Dart over the baidu_asr_offline_event stream. The recognizer, the offline
 * grammar engine and the listener registration are set up in onCreate and torn down in onDestroy,
 * and the event sink exists only while Dart is listening.
 */
package com.welvirix.blocks_danbao;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The activity is its own recognizer listener, method-call handler and stream handler, so all
 * three roles share the asr, eventSink and table fields.
 */
public class MainActivity extends FlutterActivity implements EventListener, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private static String TAG="MainActivity";

    /**
     * When true, onCreate loads the offline grammar engine and onDestroy unloads it; both read
     * this one flag, so load and unload stay paired.
     */
    protected boolean enableOffline = true; // 测试离线命令词，需要改成true

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG,"方法跟踪 onStart");
    }

    @Override
    protected void onStop() {
        Log.i(TAG,"方法跟踪 onStop");
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG,"方法跟踪 onResume");
    }


    /**
     * Cancelling on pause ends any recognition in progress while the activity is not in front. asr
     * is set in onCreate, which runs before onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 发送取消事件
        asr.send("asr.cancel", "{}", null, 0, 0);

        Log.i("ActivityMiniRecog", "On pause");
    }

    /**
     * Created in onCreate and used by every send; all lifecycle and channel methods rely on
     * onCreate having run first.
     */
    private EventManager asr;

    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    /**
     * Non-null only between onListen and onCancel; callCommand drops results while it is null.
     */
    private EventChannel.EventSink eventSink;

    /**
     * Holds single characters and short English words, tried only when no longMap phrase matched.
     * As a HashMap it does not keep insertion order, so when the text holds several of these keys,
     * which one wins is set by hash order, not by position in the text.
     */
    private Map<String,String> map = new HashMap<>();

    // Longer phrases first, so that a phrase beats a shorter one inside it.
    private Map<String,String> longMap = new TreeMap<>((a, b) -> a.length() != b.length() ? b.length() - a.length() : a.compareTo(b));

    /**
     * Fills both tables with fixed phrase-to-command pairs whose values are the names sent to
     * Dart. It runs at the end of onCreate, so until then callCommand finds no match. A repeated
     * key would overwrite its earlier value.
     */
    private void loadKeyWord(){

        map.put("go ahead","forward");
        map.put("forward","forward");
        map.put("back","backward");
        map.put("backward","backward");
        map.put("right","right");
        map.put("turn right","right");
        map.put("left","left");
        map.put("turn left","left");
        map.put("stop","stop");
        map.put("quit","stop");

        // 长句子已获得更精准的命令提取

        longMap.put("向前进","forward");
        longMap.put("向前走","forward");
        longMap.put("前进","forward");
        longMap.put("往上走","forward");
        longMap.put("向上走","forward");
        longMap.put("往前开","forward");
        longMap.put("向前开","forward");
        longMap.put("前行","forward");
        longMap.put("向前","forward");
        longMap.put("往前","forward");
        longMap.put("向前边走","forward");
        longMap.put("往前边走","forward");
        longMap.put("向前边开","forward");
        longMap.put("往前边开","forward");
        longMap.put("向北走","forward");
        longMap.put("往北走","forward");
        longMap.put("向北开","forward");
        longMap.put("往北开","forward");
        longMap.put("向上面走","forward");
        longMap.put("向上面开","forward");
        longMap.put("往上面走","forward");
        longMap.put("往上面开","forward");

        longMap.put("后退","backward");
        longMap.put("退后","backward");
        longMap.put("向后退","backward");
        longMap.put("往后腿","backward");
        longMap.put("向后走","backward");
        longMap.put("往后走","backward");
        longMap.put("向下走","backward");
        longMap.put("往下走","backward");
        longMap.put("向后开","backward");
        longMap.put("往后开","backward");
        longMap.put("向后边开","backward");
        longMap.put("往后边开","backward");
        longMap.put("向后边走","backward");
        longMap.put("往后边走","backward");
        longMap.put("向南走","backward");
        longMap.put("往南走","backward");
        longMap.put("向南开","backward");
        longMap.put("往南开","backward");
        longMap.put("向下面走","backward");
        longMap.put("向下面开","backward");
        longMap.put("往下面走","backward");
        longMap.put("往下面开","backward");

        longMap.put("左转","left");
        longMap.put("向右走","right");
        longMap.put("往右走","right");
        longMap.put("向右开","right");
        longMap.put("往右开","right");
        longMap.put("往东走","right");
        longMap.put("往东开","right");
        longMap.put("向东走","right");
        longMap.put("向右边走","right");
        longMap.put("往右边走","right");
        longMap.put("向右边开","right");
        longMap.put("往右边开","right");

        longMap.put("右转","right");
        longMap.put("向左走","left");
        longMap.put("往左走","left");
        longMap.put("向左开","left");
        longMap.put("往左开","left");
        longMap.put("向西走","left");
        longMap.put("向西开","left");
        longMap.put("往西开","left");
        longMap.put("向左边走","left");
        longMap.put("向左边开","left");
        longMap.put("往左边走","left");
        longMap.put("往左边开","left");

        // Worked example: text containing 左转弯 also contains 左转. Because longMap orders
        // three-character keys before two-character ones, 左转弯 is found first, and the result is
        // left_forward rather than left.
        longMap.put("左转弯","left_forward");
        longMap.put("向右上角前进","right_forward");
        longMap.put("向右上角走","right_forward");
        longMap.put("往右上角走","right_forward");
        longMap.put("向东北走","right_forward");
        longMap.put("往东北走","right_forward");
        longMap.put("向东北开","right_forward");
        longMap.put("往东北开","right_forward");

        longMap.put("向右下角前进","right_backward");
        longMap.put("向右下角走","right_backward");
        longMap.put("往右下角走","right_backward");
        longMap.put("向东南走","right_backward");
        longMap.put("往东南走","right_backward");
        longMap.put("向东南开","right_backward");
        longMap.put("往东南开","right_backward");

        longMap.put("向左上角前进","left_forward");
        longMap.put("向左上角走","left_forward");
        longMap.put("往左上角走","left_forward");
        longMap.put("向西北走","left_forward");
        longMap.put("往西北走","left_forward");
        longMap.put("向西北开","left_forward");
        longMap.put("往西北开","left_forward");

        longMap.put("向左下角前进","left_backward");
        longMap.put("向左下角走","left_backward");
        longMap.put("往左下角走","left_backward");
        longMap.put("向西南走","left_backward");
        longMap.put("往西南走","left_backward");
        longMap.put("向西南开","left_backward");
        longMap.put("往西南开","left_backward");

        // 普通单句子 更容易被别的句子干扰。

        map.put("前","forward");
        map.put("天","forward");
        map.put("钱","forward");
        map.put("欠","forward");
        map.put("千","forward");
        map.put("浅","forward");
        map.put("牵","forward");
        map.put("田","forward");
        map.put("恬","forward");
        map.put("进","forward");
        map.put("径","forward");
        map.put("近","forward");

        map.put("后","backward");
        map.put("厚","backward");
        map.put("猴","backward");
        map.put("退","backward");
        map.put("腿","backward");
        map.put("推","backward");


        map.put("左","left");
        map.put("座","left");
        map.put("昨","left");
        map.put("坐","left");
        map.put("作","left");

        map.put("右","right");
        map.put("有","right");
        map.put("又","right");
        map.put("油","right");
        map.put("要","right");

    }

    /**
     * Scans the raw text for any table key as a substring and sends the mapped command name. Null
     * or empty text, and text with no match, send nothing, and at most one command is sent per
     * call.
     */
    private void callCommand(String val){

        if ( null == val || val.isEmpty()){
            return;
        }
        String method = null;
        // 先匹配长句子，再匹配单个关键词
        for (String k:longMap.keySet()){
            if ( val.contains(k)){
                // longMap is ordered longest first, so when several phrases occur in the same text,
                // the longest one wins.
                method = longMap.get(k);
                break;
            }
        }
        // Fallback pass, reached only when no long phrase matched.
        if ( null == method){
            for (String k:map.keySet()){
                if ( val.contains(k)){
                    method = map.get(k);
                    break;
                }
            }
        }

        // A match needs a listening Dart side as well; a match with no sink is lost, not queued.
        if ( null != method&& null != eventSink){
            eventSink.success(method);
        }

    }

    /**
     * 加载离线引擎。
     * ASR_KWS_LOAD_ENGINE
     */
    private void loadOfflineEngine() {
        // Builds the keyword-load parameters: a decoder value and a grammar file read from the
        // app's assets.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("decoder", 2);
        params.put("grammar", "assets://" + "baidu_speech_grammar.bsg");
        String json = new JSONObject(params).toString();
        // onDestroy sends the matching asr.kws.unload when enableOffline is set.
        asr.send("asr.kws.load", json, null, 0, 0);
    }

    /**
     * pid becomes the "pid" parameter. A null or non-numeric string makes Integer.valueOf throw.
     */
    private void start(String pid) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // Worked example: a pid of "15" gives the JSON {"pid":15,"accept-audio-volume":false}.
        params.put("pid", Integer.valueOf(pid));
        params.put("accept-audio-volume", false);

        String json = new JSONObject(params).toString();
        asr.send("asr.start", json, null, 0, 0);
        printLog("输入参数：" + json);

    }

    private void stop() {
        printLog("停止识别：ASR_STOP");
        // Sent with no parameters; it ends the recognition begun by start.
        asr.send("asr.stop", null, null, 0, 0);
    }

    /**
     * 卸载离线引擎
     */
    private void unloadOfflineEngine(){
        asr.send("asr.kws.unload", null, null, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initPermission();


        // Creation and listener registration must come before loadOfflineEngine, which sends
        // through asr.
        asr = EventManagerFactory.create(this, "asr");
        asr.registerListener(this);  //  EventListener 中 onEvent方法
        if (enableOffline) {
            loadOfflineEngine(); // 测试离线命令词请开启, 测试 ASR_OFFLINE_ENGINE_GRAMMER_FILE_PATH 参数时开启
        }

        // Both channel names must match the ones used on the Dart side. The engine is taken after
        // super.onCreate has run.
        methodChannel = new MethodChannel(
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "baidu_asr_offline");
        methodChannel.setMethodCallHandler(this);
        eventChannel = new EventChannel(
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "baidu_asr_offline_event");
        eventChannel.setStreamHandler(this);

        loadKeyWord();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 发送取消事件
        asr.send("asr.cancel", "{}", null, 0, 0);
        // Teardown order is: cancel any running recognition, then unload the engine, then
        // unregister the listener.
        if (enableOffline) {
            unloadOfflineEngine(); // 测试离线命令词请开启, 测试 ASR_OFFLINE_ENGINE_GRAMMER_FILE_PATH 参数时开启
        }
        // 必须与registerListener成对出现，否则可能造成内存泄露
        asr.unregisterListener(this);
    }

    /**
     * Only asr.partial events whose params text includes "final_result" reach callCommand;
     * intermediate partial results and all other events are ignored. The whole params string is
     * passed rather than a parsed field, so a key found anywhere in it counts, JSON field names
     * included.
     */
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {

        if (name.equals("asr.partial") && params != null && !params.isEmpty()) {

            if (params.contains("\"final_result\"")) {
                this.callCommand(params);
            }
        }
    }

    private void printLog(String text) {

        // Logs under the runtime class name rather than TAG.
        Log.i(this.getClass().getName(), text);
    }

    /**
     * Android 6.0 以上需要动态申请权限
     */
    private void initPermission() {
        // Missing permissions are requested in one batch. The request does not block, so onCreate
        // goes on to create the recognizer whether or not they are granted.
        String permissions[] = {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        ArrayList<String> toApplyList = new ArrayList<String>();

        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
                // 进入到这里代表没有权限.
                printLog(" 没有权限 " + perm);
            }
        }
        // The array is sized to the list so that toArray fills it in place. The request is skipped
        // when nothing is missing, and 123 is the request code passed back to
        // onRequestPermissionsResult.
        String tmpList[] = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        }

    }

    // 负责申请权限的回调函数
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Only the permission names are logged; requestCode and grantResults are not checked.
        printLog(Arrays.toString(permissions));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        if (call.method.equals("start")) {

            // The cast means Dart must pass the pid as a String; any other type throws
            // ClassCastException here.
            String arguments = (String)call.arguments;
            Log.i("BAIDU_ASP","Start");
            start(arguments);
            // Success is reported once the start event has been sent, not once recognition has
            // actually begun.
            result.success("start success");

        }else if (call.method.equals("stop")) {
            Log.i("BAIDU_ASP","Stop");
            stop();
            result.success(null);
        }else {
            // Method names other than start and stop are answered with notImplemented.
            result.notImplemented();
        }
    }

    // StreamHandler
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // "baidu_asr_offline_event"
        this.eventSink = events;

    }

    /**
     * Called when Dart stops listening. Clearing the sink makes callCommand drop later matches
     * until onListen sets a new one.
     */
    @Override
    public void onCancel(Object arguments) {
        this.eventSink = null;
    }
}
