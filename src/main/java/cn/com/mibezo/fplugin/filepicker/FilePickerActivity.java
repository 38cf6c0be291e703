/*
 * Scans external storage on a background thread for files whose lowercased extension is in
 * PickerManager's types, and lists them for multiple choice. A check past PickerManager's maxCount
 * is undone with a toast. Confirm appends the checked files to PickerManager's files and finishes
 * with RESULT_OK, carrying no Intent data.
 */
package cn.com.mibezo.fplugin.filepicker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.mibezo.fplugin.filepicker.model.FileEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 列出外部存储中可选类型的文件，勾选后确定返回 */
public class FilePickerActivity extends Activity {
  /**
   * Filled in step with names, so row i shows names[i] and maps to entities[i].
   */
  private final List<FileEntity> entities = new ArrayList<>();
  private final List<String> names = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_file_picker);
    ListView listView = findViewById(R.id.lv_files);
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
    listView.setAdapter(adapter);
    new Thread(() -> {
      findFiles(Environment.getExternalStorageDirectory());
      runOnUiThread(() -> adapter.addAll(names));
    }).start();
    listView.setOnItemClickListener((parent, view, position, id) -> {
      int maxCount = PickerManager.getInstance().maxCount;
      // The click listener runs after the row toggles, so the count already includes it: with
      // maxCount 2, a third check gives 3 and is undone.
      if (listView.getCheckedItemCount() > maxCount) {
        listView.setItemChecked(position, false);
        Toast.makeText(this, "最多只能选择" + maxCount + "个文件", Toast.LENGTH_SHORT).show();
      }
    });
    findViewById(R.id.btn_confirm).setOnClickListener(view -> {
      for (int i = 0; i < adapter.getCount(); i++) {
        if (listView.isItemChecked(i)) {
          PickerManager.getInstance().files.add(entities.get(i));
        }
      }
      setResult(RESULT_OK);
      finish();
    });
  }

  private void findFiles(File dir) {
    File[] children = dir.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      String name = child.getName();
      if (child.isDirectory()) {
        findFiles(child);
      } else if (PickerManager.getInstance().types.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase())) {
        entities.add(new FileEntity(child));
        names.add(name);
      }
    }
  }
}
