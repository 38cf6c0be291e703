/*
 * Wraps one File for picker results; the getters read it on each call, and getMimeType asks
 * Android's MimeTypeMap about the lowercased text after the last dot, returning null if unknown.
 */
package cn.com.mibezo.fplugin.filepicker.model;

import android.webkit.MimeTypeMap;

import java.io.File;

public class FileEntity {
  private final File file;

  public FileEntity(File file) {
    this.file = file;
  }

  public String getName() {
    return file.getName();
  }

  public String getPath() {
    return file.getPath();
  }

  /** 文件大小，单位字节 */
  public String getSize() {
    return String.valueOf(file.length());
  }

  public String getMimeType() {
    String name = getName();
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
  }
}
