/*
 * Drives both plugins through FlutterHostExample's host against a temporary external storage.
 * setUp writes four files: one in a subfolder, one with an uppercase extension and an mp3 that no
 * type list includes. It then builds the host and collects picker events. Picker tests call
 * pickFile, check rows, confirm or go back, and hand the result to the host so an event can
 * follow; preview tests call the preview channel and inspect the started screen. Row order follows
 * the directory listing, so assertions find rows by name.
 */
package cn.com.mibezo.fplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.com.mibezo.fplugin.cc_fp_file_preview.R;

import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlutterPluginsTest {
  private static final String PREVIEW = "cc_fp_file_preview";
  @Rule
  public TemporaryFolder storage = new TemporaryFolder();
  private final List<Object> events = new ArrayList<>();
  private FlutterHostExample.HostActivity host;

  @Before
  public void setUp() throws Exception {
    storage.newFolder("docs");
    // Each file holds its own name's bytes, so docs/report.pdf is 15 bytes, the fileSize asserted
    // later.
    for (String name : new String[] {"docs/report.pdf", "plan.DOCX", "cat.png", "song.mp3"}) {
      Files.write(new File(storage.getRoot(), name).toPath(), name.getBytes());
    }
    ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
    host = Robolectric.buildActivity(FlutterHostExample.HostActivity.class).setup().get();
    host.messenger.listen("cc_fp_file_picker_event_channel", events::add);
  }

  private Activity openPicker(String args) throws Exception {
    // pickKey=mail is always sent; an empty args leaves only it, since the trailing empty item has
    // no '='.
    host.invoke("cc_fp_file_picker", "pickFile", FlutterHostExample.args("pickKey=mail," + args));
    return FlutterHostExample.launchStarted();
  }

  private static List<String> items(Activity picker) {
    return Arrays.asList(FlutterHostExample.textOf(picker.findViewById(R.id.lv_files)).split("\n"));
  }

  /** Checks rows, confirms or goes back; the host gets the result. */
  private void check(Activity picker, boolean confirm, int... rows) {
    ListView list = picker.findViewById(R.id.lv_files);
    for (int row : rows) {
      // The row index serves as both position and id; the click toggles the row, then runs the
      // maxCount check.
      list.performItemClick(null, row, row);
    }
    if (confirm) {
      picker.findViewById(R.id.btn_confirm).performClick();
    } else {
      picker.onBackPressed();
    }
    // Robolectric does not deliver the result by itself: receiveResult matches the picker's Intent
    // to the host's request and calls onActivityResult with the picker's result code.
    shadowOf(host).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), null);
  }

  private Activity preview(String filePath) throws Exception {
    assertEquals(true, host.invoke(PREVIEW, "tbsPreview", FlutterHostExample.args("filePath=" + filePath)));
    return FlutterHostExample.launchStarted();
  }

  @Test
  public void pickFileSendsTheCheckedFiles() throws Exception {
    Activity picker = openPicker("pickType=doc,maxCount=2");
    List<String> items = items(picker);
    check(picker, true, 0, 1);

    JSONObject event = new JSONObject((String) events.get(0));
    assertEquals("mail", event.getString("pickKey"));
    JSONArray attachList = event.getJSONArray("attachList");
    // attachList follows row order, so each file is found by its row's index.
    JSONObject report = attachList.getJSONObject(items.indexOf("report.pdf"));
    assertEquals("report.pdf", report.getString("fileName"));
    assertEquals(storage.getRoot() + "/docs/report.pdf", report.getString("filePath"));
    assertEquals(".pdf", report.getString("filePostfix"));
    assertEquals("15", report.getString("fileSize"));
    assertEquals("application/pdf", report.getString("mimeType"));
    assertEquals(".docx", attachList.getJSONObject(items.indexOf("plan.DOCX")).getString("filePostfix"));
  }

  @Test
  public void pickFileGoesOnInTheRecreatedActivity() throws Exception {
    // The first host keeps the messenger with the handlers while the picker moves to a new
    // Activity. Because the reattach runs after the new host's own setup, the original picker
    // binds last, and its event reaches the events subscribed on the original messenger.
    FlutterHostExample.HostActivity engine = host;
    engine.picker.onDetachedFromActivityForConfigChanges();
    engine.picker.onReattachedToActivityForConfigChanges(host = Robolectric.buildActivity(FlutterHostExample.HostActivity.class).setup().get());
    engine.invoke("cc_fp_file_picker", "pickFile", null);
    check(FlutterHostExample.launchStarted(), true, 0);
    assertEquals(1, events.size());
  }

  @Test
  public void aCheckPastMaxCountIsRefusedAndBackSendsNothing() throws Exception {
    Activity picker = openPicker("pickType=all,maxCount=2");
    // With all types the rows are the pdf, docx and png files. The third check exceeds maxCount 2,
    // and back press leaves the result at RESULT_CANCELED, so no event is sent.
    check(picker, false, 0, 1, 2);
    assertEquals(2, ((ListView) picker.findViewById(R.id.lv_files)).getCheckedItemCount());
    assertEquals("最多只能选择2个文件", ShadowToast.getTextOfLatestToast());
    assertTrue(events.isEmpty());
  }

  @Test
  public void eachPickTypeReplacesTheLastOne() throws Exception {
    assertEquals(Arrays.asList("cat.png"), items(openPicker("pickType=image")));
    // Without pickType there are 3 rows, so the earlier image-only choice was not kept.
    assertEquals(3, items(openPicker("")).size());
    assertEquals(2, items(openPicker("pickType=doc")).size());
  }

  @Test
  public void theTbsSdkRepliesArrive() throws Exception {
    assertEquals(false, host.invoke(PREVIEW, "canLoadTbs", null));
    assertEquals(true, host.invoke(PREVIEW, "initTbs", null));
    assertEquals(false, host.invoke(PREVIEW, "canPreviewFile", FlutterHostExample.args("filePath=" + storage.getRoot() + "/plan.DOCX")));
  }

  @Test
  public void tbsPreviewOpensTheFileInAReaderView() throws Exception {
    Activity screen = preview(storage.getRoot() + "/docs/report.pdf");
    assertTrue(((ViewGroup) screen.findViewById(R.id.rl_tbs_view)).getChildAt(0) instanceof TbsReaderView);

    screen.findViewById(R.id.btn_close).performClick();
    assertTrue(screen.isFinishing());
  }

  @Test
  public void aMissingOrEmptyPathShowsTheToast() throws Exception {
    // Reset each round so the first path's toast can't satisfy the second check.
    for (String file : new String[] {storage.getRoot() + "/gone.pdf", ""}) {
      ShadowToast.reset();
      Activity screen = preview(file);
      assertEquals("文件不存在，请重新打开", ShadowToast.getTextOfLatestToast());
      assertEquals(0, ((ViewGroup) screen.findViewById(R.id.rl_tbs_view)).getChildCount());
    }
  }

  @Test
  public void otherMethodsAreNotImplemented() throws Exception {
    // invoke turns notImplemented into this string.
    assertEquals("notImplemented", host.invoke("cc_fp_file_picker", "pickFolder", null));
    assertEquals("notImplemented", host.invoke(PREVIEW, "print", null));
  }
}
