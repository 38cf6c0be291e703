/*
 * A process-wide singleton shared by callers and FilePickerActivity: types and maxCount are set
 * before picking, and files collects the picks. Each add method clears types first, so the latest
 * call wins; addCommonTypes gives the 8 doc types, then the 5 image types.
 */
package cn.com.mibezo.fplugin.filepicker;

import cn.com.mibezo.fplugin.filepicker.model.FileEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PickerManager {
  private static final PickerManager INSTANCE = new PickerManager();
  private static final List<String> DOC_TYPES = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt");
  private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");

  /** 已选择的文件 */
  public List<FileEntity> files = new ArrayList<>();
  /** 可选择的文件后缀 */
  final List<String> types = new ArrayList<>();
  /**
   * Defaults to 0.
   */
  int maxCount;

  public static PickerManager getInstance() {
    return INSTANCE;
  }

  public void setMaxCount(int maxCount) {
    this.maxCount = maxCount;
  }

  public void addOnlyDocType() {
    types.clear();
    types.addAll(DOC_TYPES);
  }

  public void addOnlyImageType() {
    types.clear();
    types.addAll(IMAGE_TYPES);
  }

  public void addCommonTypes() {
    addOnlyDocType();
    types.addAll(IMAGE_TYPES);
  }
}
