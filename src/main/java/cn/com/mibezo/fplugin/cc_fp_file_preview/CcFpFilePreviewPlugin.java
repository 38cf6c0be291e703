/*
 * Exposes an X5/TBS document viewer (QbSdk) to Flutter over the "cc_fp_file_preview" channel.
 * "canLoadTbs" reports whether the X5 core can be loaded, "initTbs" applies SDK settings and
 * starts environment setup once per plugin instance, "canPreviewFile" asks the SDK about a path
 * and answers from its callback, and "tbsPreview" opens TbsPreviewView with the path as the
 * "filePath" extra. Everything runs on the application context captured when the plugin is
 * attached to the engine.
 */
package cn.com.mibezo.fplugin.cc_fp_file_preview;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.sdk.ValueCallback;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;

public class CcFpFilePreviewPlugin implements FlutterPlugin, MethodCallHandler {

  /**
   * Guards initTbs so repeated "initTbs" calls still answer true but set the SDK up only once for
   * this instance.
   */
  private boolean hasInit = false;
  private Context mContext;
  private MethodChannel channel;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "cc_fp_file_preview");
    channel.setMethodCallHandler(this);
    mContext = flutterPluginBinding.getApplicationContext();
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    if (call.method.equals("canLoadTbs")) {
      if (QbSdk.canLoadX5(mContext)) {
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("initTbs")) {
      if(!hasInit) {
        initTbs();
        hasInit = true;
      }
      result.success(true);
    } else if(call.method.equals("canPreviewFile")) {
      String filePath = call.argument("filePath");
      // The reply is sent from the SDK callback, so the Dart future completes only when QbSdk
      // answers.
      QbSdk.canOpenFile(mContext, filePath, new ValueCallback<Boolean>() {
        @Override
        public void onReceiveValue(Boolean aBoolean) {
          result.success(aBoolean);
        }
      });
    } else if(call.method.equals("tbsPreview")) {
      String filePath = call.argument("filePath");
      Intent intent = new Intent();
      intent.setClass(mContext, TbsPreviewView.class);
      // Required because mContext is the application context, which cannot start an activity
      // outside a new task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction(Intent.ACTION_VIEW);
      intent.putExtra("filePath", filePath);
      mContext.startActivity(intent);
      // Answers true once the activity is launched, before the viewer has tried to open the file.
      result.success(true);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }


  /**
   * Settings are applied before initX5Environment so the core is loaded with them; the listener
   * and callback only log download, install and load progress.
   */
  private void initTbs() {
    HashMap<String, Object> map = new HashMap<>();
    map.put("use_speedy_classloader", true);
    map.put("use_dexloader_service", true);
    QbSdk.initTbsSettings(map);

    //非wifi条件下允许下载X5内核
    QbSdk.setDownloadWithoutWifi(true);
    QbSdk.setTbsListener(new TbsListener() {
      @Override
      public void onDownloadFinish(int i) {
        Log.d("QbSdk", "onDownloadFinish -->下载X5内核完成：" + i);
      }

      @Override
      public void onInstallFinish(int i) {
        Log.d("QbSdk", "onInstallFinish -->安装X5内核进度：" + i);
      }

      @Override
      public void onDownloadProgress(int i) {
        Log.d("QbSdk", "onDownloadProgress -->下载X5内核进度：" + i);
      }
    });

    QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
      @Override
      public void onCoreInitFinished() {
        Log.d("QbSdk", "内核初始化完毕");
      }

      @Override
      public void onViewInitFinished(boolean x5Loaded) {
        //x5內核初始化完成的回调，为true表示x5内核加载成功
        Log.d("QbSdk", " 内核加载 " + x5Loaded);
      }
    };

    // Setup continues asynchronously, and its outcome is only logged, not reported back to
    // Flutter.
    QbSdk.initX5Environment(mContext, cb);
  }
}
