/*
 * Shows every media entry in the list from Circumedia.getSortedList(SORT_EXIST_TITLE) and toggles
 * an entry's enabled flag when its row is tapped. A toggled entry that has a hash is registered
 * for an UPSERT_ENABLE task at once. When the activity is destroyed, unrecorded entries left
 * explicitly disabled are registered the same way.
 */
package com.example.yuji.musiccirculator;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

public class MusicEnableSelectActivity extends Activity implements AdapterView.OnItemClickListener {
    /** 曲情報リスト */
    private List<Circumedia> mSortedList;
    /** 曲情報リストのアダプタ */
    private TitleAdapter mTitleAdapter;

    public MusicEnableSelectActivity(){
        // The list is fetched when the activity object is built, before onCreate attaches it to
        // the adapter.
        mSortedList = Circumedia.getSortedList(Circumedia.SORT_EXIST_TITLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_enable);
        ListView titleListView = findViewById(R.id.titleListView);

        mTitleAdapter  = new TitleAdapter(this, mSortedList);
        titleListView.setAdapter(mTitleAdapter);
        titleListView.setOnItemClickListener(this);
    }

    /**
     * リストの項目をタップした時の挙動　曲の有効/無効を切り替える
     * @param parent リスト
     * @param view タップされた項目
     * @param position 項目の位置
     * @param id 項目の行ID
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Circumedia cm = mTitleAdapter.getItem(position);
        // ファイルがないなら再生できないことをユーザに通知
        if (!cm.exists() && cm.hash == null) {
            Toast.makeText(this, R.string.notFound, Toast.LENGTH_LONG).show();
        } else {
            CheckBox cb = view.findViewById(R.id.enableCheckBox);
            // The new state is the inverse of the row's checkbox, and that value is written to
            // both the checkbox and cm.enabled.
            boolean enable = !cb.isChecked();
            cb.setChecked(enable);
            cm.enabled = enable;
            if (cm.hash != null) {
                // ハッシュを持つ場合はすぐに保存
                cm.dbTask.register(Circumedia.DBTask.UPSERT_ENABLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Circumedia cm : mSortedList) {
            // enabled can be null; only entries set explicitly to false and not yet recorded are
            // registered here.
            if (!cm.isRecorded && cm.enabled != null && !cm.enabled) {
                cm.dbTask.register(Circumedia.DBTask.UPSERT_ENABLE);
            }
        }
    }
}
