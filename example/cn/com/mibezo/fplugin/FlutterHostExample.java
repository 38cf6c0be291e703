/*
 * Runs both plugins under Robolectric as a Flutter host would and makes one Dart-style call.
 * HostActivity attaches both plugins to one messenger and binds the picker to itself, so activity
 * results reach the picker. invoke dispatches the call, then pumps the main looper until a reply
 * comes or about a second passes. run reads channel, method and args from system properties and
 * prints the reply and any picker event. It then launches whatever Activity the call started and
 * prints its class, text and latest toast.
 */
package cn.com.mibezo.fplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.com.mibezo.fplugin.cc_fp_file_picker.CcFpFilePickerPlugin;
import cn.com.mibezo.fplugin.cc_fp_file_preview.CcFpFilePreviewPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start: the Flutter host's part, then one Dart call. */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
  /** Flutter's host Activity: both plugins on one engine. */
  public static class HostActivity extends Activity implements ActivityPluginBinding {
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final CcFpFilePickerPlugin picker = new CcFpFilePickerPlugin();
    /**
     * Holds one listener only: a later add replaces the earlier one.
     */
    private PluginRegistry.ActivityResultListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The picker binds to this Activity only after attaching to the engine, which is Flutter's
      // order.
      FlutterPlugin.FlutterPluginBinding engine = new FlutterPlugin.FlutterPluginBinding(getApplicationContext(), messenger);
      picker.onAttachedToEngine(engine);
      new CcFpFilePreviewPlugin().onAttachedToEngine(engine);
      picker.onAttachedToActivity(this);
    }

    @Override
    public Activity getActivity() {
      return this;
    }

    @Override
    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
      this.listener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      listener.onActivityResult(requestCode, resultCode, data);
    }

    /** Dart's invokeMethod: the reply, or null if none in a second. */
    public Object invoke(String channel, String method, Map<String, Object> args) throws Exception {
      // Null means no reply yet, so a success carrying null looks the same as a time-out.
      final Object[] reply = {null};
      messenger.invokeMethod(channel, new MethodCall(method, args), new MethodChannel.Result() {
        @Override
        public void success(Object result) {
          reply[0] = result;
        }

        @Override
        public void notImplemented() {
          reply[0] = "notImplemented";
        }
      });
      // A synchronous reply skips this loop; otherwise 20 rounds of a 50 ms sleep, each followed
      // by running the queued main-looper tasks, give a posted reply about a second to arrive.
      for (int i = 0; i < 20 && reply[0] == null; i++) {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
      }
      return reply[0];
    }
  }

  /** Launches the Activity that the call started, if any; runs what it posts. */
  public static Activity launchStarted() throws Exception {
    // Null when the call started no Activity.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (intent == null) {
      return null;
    }
    Activity started = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    // Waits up to about a second while the looper is idle, so background work such as the picker's
    // file scan has time to post; then it runs what was posted.
    for (int i = 0; i < 20 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
    return started;
  }

  /** "key=value,key=value" as Dart's arguments, whole numbers as Integer. */
  public static Map<String, Object> args(String pairs) {
    Map<String, Object> args = new HashMap<>();
    for (String pair : pairs.split(",")) {
      // The limit of 2 keeps any later '=' in the value, and items without '=' are skipped, so ""
      // gives an empty map; "pickType=doc,maxCount=2" gives "doc" and Integer 2.
      String[] keyValue = pair.split("=", 2);
      if (keyValue.length == 2) {
        args.put(keyValue[0], keyValue[1].matches("-?\\d+") ? Integer.valueOf(keyValue[1]) : keyValue[1]);
      }
    }
    return args;
  }

  /** The text a view shows, a list's items included. */
  public static String textOf(View view) {
    // AdapterView is tested before ViewGroup so that adapter items are read instead of child
    // views, including rows not laid out; the TextView branch also covers buttons.
    String text = "";
    if (view instanceof TextView) {
      text = ((TextView) view).getText() + "\n";
    } else if (view instanceof AdapterView) {
      for (int i = 0; i < ((AdapterView<?>) view).getCount(); i++) {
        text += ((AdapterView<?>) view).getItemAtPosition(i) + "\n";
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        text += textOf(((ViewGroup) view).getChildAt(i));
      }
    }
    return text;
  }

  @Test
  public void run() throws Exception {
    if (System.getProperty("storage") != null) {
      ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")));
    }
    HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
    // Listening works only after setup has registered the handler, and it comes before the call so
    // the later event gets printed.
    host.messenger.listen("cc_fp_file_picker_event_channel", event -> System.out.println("event: " + event));
    Object reply = host.invoke(System.getProperty("channel"), System.getProperty("method"), args(System.getProperty("args", "")));
    System.out.println("reply: " + reply);
    Activity started = launchStarted();
    if (started != null) {
      System.out.print("screen: " + started.getClass().getName() + "\n" + textOf(started.getWindow().getDecorView()));
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
  }
}
