/*
 * Bridges Flutter to a native file picker: a "pickFile" call on the "cc_fp_file_picker" channel
 * prepares the shared PickerManager singleton (clears the old selection, sets the maximum count
 * and the allowed types) and launches FilePickerActivity for a result. When that activity comes
 * back with REQ_CODE and RESULT_OK, onActivityResult reads the selection back from
 * PickerManager.files, turns each entry into a JSON object and sends one JSON string over the
 * "cc_fp_file_picker_event_channel" event channel. The selection is delivered only through that
 * event stream, so Dart must be listening before it picks. pickFile starts the activity through
 * mActivity, so an activity must have been attached first.
 */
package cn.com.mibezo.fplugin.cc_fp_file_picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.com.mibezo.fplugin.filepicker.FilePickerActivity;
import cn.com.mibezo.fplugin.filepicker.PickerManager;
import cn.com.mibezo.fplugin.filepicker.model.FileEntity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CcFpFilePickerPlugin implements FlutterPlugin, MethodCallHandler, PluginRegistry.ActivityResultListener, ActivityAware {
  /**
   * 返回码
   */
  public static final int RESULT_CODE = Activity.RESULT_OK;
  /**
   * 请求码
   */
  public static final int REQ_CODE = 1001;

  /**
   * Set on every pickFile call ("attach" when not given) and echoed in the result payload, so the
   * Dart side can tell which request a list belongs to; a new call overwrites it.
   */
  private String pickKey;

  private Context mContext;


  /**
   * 维护actvity 生命周期
   */
  private Activity mActivity;

  private MethodChannel channel;

  private EventChannel eventChannel;
  /**
   * Non-null only between onListen and onCancel; a result that arrives while it is null is built
   * but not sent.
   */
  private EventChannel.EventSink eventSink;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "cc_fp_file_picker");
    channel.setMethodCallHandler(this);
    mContext = flutterPluginBinding.getApplicationContext();
    // event channel初始化
    eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "cc_fp_file_picker_event_channel");
    eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        CcFpFilePickerPlugin.this.eventSink = eventSink;
      }

      @Override
      public void onCancel(Object arguments) {
        CcFpFilePickerPlugin.this.eventSink = null;
      }
    });
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    if (call.method.equals("pickFile")) {
      // Defaults to 3 when the caller passes no "maxCount".
      Integer maxCount = 3;
      if(call.argument("maxCount") != null) {
        maxCount = call.argument("maxCount");
      }
      if(maxCount == null) {
        maxCount = 3;
      }

      String pickType = "all";
      if(call.argument("pickType") != null) {
        pickType = call.argument("pickType");
      }

      if(call.argument("pickKey") != null) {
        pickKey = call.argument("pickKey");
      } else {
        pickKey = "attach";
      }
      pickFile(maxCount, pickType);

    } else {
      result.notImplemented();
    }
  }

  /**
   * 开启filePicker选择文件
   * @param maxCount 最大个数
   * @param pickType doc：只用于选择附件使用
   *                 image：只用于图片选择使用
   *                 其他都是默认方式
   */
  private void pickFile(Integer maxCount, String pickType) {
    // The selection lives in a shared singleton, so it is cleared here; otherwise files from an
    // earlier pick would be returned again.
    if(PickerManager.getInstance().files != null) {
      PickerManager.getInstance().files.clear();
    }
    PickerManager.getInstance().setMaxCount(maxCount);
    // "doc" and "image" restrict the picker to one kind of file; any other value, including the
    // default "all", uses the common type set.
    if("doc".equals(pickType)) {
      PickerManager.getInstance().addOnlyDocType();
    }  else if ("image".equals(pickType)) {
      PickerManager.getInstance().addOnlyImageType();
    } else {
      PickerManager.getInstance().addCommonTypes();
    }
    Intent intent = new Intent(mActivity, FilePickerActivity.class);
    // REQ_CODE lets onActivityResult pick out this request among all results the activity
    // receives.
    mActivity.startActivityForResult(intent, REQ_CODE);
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    eventChannel.setStreamHandler(null);
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    // Registers the result listener only while no activity is held; onDetachedFromActivity clears
    // mActivity, so a reattach registers again on the new binding.
    if (null == mActivity) {
      //添加结果监听
      binding.addActivityResultListener(this);
      mActivity = binding.getActivity();
    }
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    mActivity = null;
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful return from the picker is handled; a cancelled pick sends no event.
    if (requestCode == REQ_CODE && resultCode == RESULT_CODE) {
      JSONArray attachList = new JSONArray();
      JSONObject attachListOb = new JSONObject();
      try {
        List<FileEntity> files = PickerManager.getInstance().files;
        if(files != null && files.size() > 0){
          for (FileEntity fileEntity : files) {
            JSONObject attach = new JSONObject();
            if (fileEntity.getName() != null) {
              attach.put("fileName", fileEntity.getName());
            }

            if (fileEntity.getPath() != null) {
              attach.put("filePath", fileEntity.getPath());
              // Falls back to the text after the last '/' when the entity has no name, e.g.
              // "/sdcard/docs/report.pdf" gives "report.pdf".
              if (attach.optString("fileName").isEmpty()) {
                int lastIndex = fileEntity.getPath().lastIndexOf("/");
                if (lastIndex != -1) {
                  attach.put("fileName", fileEntity.getPath().substring(lastIndex + 1));
                }
              }

              // The suffix keeps its dot and is taken from the whole path. For name "report" and
              // path ".../x.PDF" the postfix is ".PDF", "filePostfix" becomes ".pdf" and the name
              // becomes "report.PDF"; a name already ending in ".pdf" in any case is left alone.
              int lastIndex = fileEntity.getPath().lastIndexOf(".");
              if (lastIndex != -1) {
                String postfix = fileEntity.getPath().substring(lastIndex);
                attach.put("filePostfix", postfix.toLowerCase());
                if (!attach.optString("fileName").toLowerCase().endsWith(postfix.toLowerCase())) {
                  attach.put("fileName", attach.optString("fileName") + postfix);
                }
              }
            }

            if (fileEntity.getSize() != null) {
              attach.put("fileSize", fileEntity.getSize());
            }


            if (fileEntity.getMimeType() != null) {
              attach.put("mimeType", fileEntity.getMimeType());
            }
            attachList.put(attach);
          }
        }
        // Payload shape: {"pickKey": ..., "attachList": [{fileName, filePath, filePostfix,
        // fileSize, mimeType}, ...]}, with a key left out when its source value is null.
        attachListOb.put("pickKey", pickKey);
        attachListOb.put("attachList", attachList);

      } catch (JSONException e) {
        e.printStackTrace();
      }
      // 向flutter回调
      if(eventSink != null) {
        // Sent as a JSON string, not a map, so the Dart side must decode it.
        eventSink.success(attachListOb.toString());
      }
    }
    // Returning false leaves the result unconsumed, so other registered listeners still see it.
    return false;
  }
}
