/*
 * Activity that shows one local file inside a TbsReaderView. onCreate reads the "filePath" extra,
 * shows a toast when it is empty or the file does not exist, and otherwise adds a full-size reader
 * view to the rl_tbs_view container and opens the file with its extension and a cache directory as
 * "tempPath". The close button finishes the activity, and onDestroy stops the reader if one was
 * created.
 */
package cn.com.mibezo.fplugin.cc_fp_file_preview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

public class TbsPreviewView extends Activity {
    private TbsReaderView mTbsReaderView;
    private LinearLayout mFlRoot;
    /**
     * Reader actions are received but ignored.
     */
    private TbsReaderView.ReaderCallback readerCallback = new TbsReaderView.ReaderCallback() {
        @Override
        public void onCallBackAction(Integer integer, Object o, Object o1) {

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tbs_preview);
        mFlRoot = findViewById(R.id.rl_tbs_view);
        String filePath = getIntent().getStringExtra("filePath");
        // An empty path and a missing file show the same message and leave the screen without a
        // reader.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                addTbsReaderView(file);
            } else {
                Toast.makeText(this, "文件不存在，请重新打开", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "文件不存在，请重新打开", Toast.LENGTH_LONG).show();
        }
        Button btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }
    private  void addTbsReaderView(File file) {
        mTbsReaderView = new TbsReaderView(this, readerCallback);
        mFlRoot.addView(mTbsReaderView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        String extensionName = getFileType(file.getPath());
        Bundle bundle = new Bundle();
        bundle.putString("filePath", file.getPath());
        // 加载插件保存的路径
        bundle.putString("tempPath", createCachePath(this));

        // preOpen checks the extension first; when it returns false the file is not opened and no
        // message is shown.
        if (mTbsReaderView.preOpen(extensionName, false)) {
            mTbsReaderView.openFile(bundle);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mTbsReaderView stays null when no file was opened, hence the check before stopping it.
        if (mTbsReaderView != null) {
            mTbsReaderView.onStop();
        }
    }

    /**
     * Returns the text after the last dot, keeping its case, e.g. "/a/b.docx" gives "docx"; a path
     * with no dot or ending in a dot gives null.
     */
    public String getFileType(String path) {
        if (path != null && path.length() > 0) {
            int dotIndex = path.lastIndexOf('.');
            if (dotIndex > -1 && dotIndex < path.length() - 1) {
                return path.substring(dotIndex + 1);
            }
        }
        return null;
    }
    /**
     * Uses the external cache directory when external storage is mounted, otherwise the internal
     * one, and creates it if it does not exist yet.
     */
    public String createCachePath(Context context) {
        String cachePath = null;
        if (isSdCardAvailable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return cachePath;
    }
    public boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
