/*
 * Main screen with a navigation drawer, a banner ad and an options menu. The drawer holds a
 * one-group expandable list of media sorted by Circumedia.SORT_EXIST_TITLE. setDrawerList rebuilds
 * that list when the music service connects or when Circumedia reports changed instances. Picking
 * an existing entry passes it to MusicService.instance.next and closes the drawer. Closing the
 * drawer starts a storage scan, and the last idle scroll position is restored when the drawer
 * begins to be dragged open.
 */
package com.example.yuji.musiccirculator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {
    /**
     * Saved when scrolling goes idle: the first visible row and its top offset in pixels. Both are
     * passed back to setSelectionFromTop when the drawer is dragged open.
     */
    private int mDrawerListPosition;
    private int mDrawerListY;
    private AdView mAdView;
    private DrawerLayout mDrawerLayout;
    private ExpandableListView mExpandableListView;
    /**
     * Replaced by each setDrawerList, so the click listener indexes the list that built the rows
     * on screen.
     */
    private List<Circumedia> mSortedList;

    /**
     * アクティビティが開く時に一度だけ呼ばれる。
     * @param savedInstanceState 未使用
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            // 　Drawerを閉じた時にMediaStoreのスキャンを行う
            @Override
            public void onDrawerClosed(View drawerView) {
                Circumedia.scanStorage();
            }
            // Drawerを開く時にExpandbleListViewのスクロール位置を復元する
            @Override
            public void onDrawerStateChanged(int newState) {
                // Restores only when a drag starts on a closed drawer, so dragging an open drawer
                // keeps its current scroll.
                if (!mDrawerLayout.isDrawerOpen(Gravity.START) && newState == DrawerLayout.STATE_DRAGGING) {
                    mExpandableListView.setSelectionFromTop(mDrawerListPosition, mDrawerListY);
                }
            }
        });

        // Circumediaのインスタンスが変わった時にExpandbleListViewを更新する
        Circumedia.setOnInstancesChangedListener(new Circumedia.OnInstancesChangedListener() {
            @Override
            public void onInstancesChanged() {
                setDrawerList();
            }
        });
    }

    /**
     * スタートする時に呼ばれる。MusicControllerの準備、ExpandableListViewの構築等を行う。
     */
    @Override
    protected void onStart() {
        super.onStart();

        // MusicControllerのチェック、MusicControllerの準備ができ次第、ExpandbleListViewの構築を行う。
        MusicController mc = MusicController.getInstance(this);
        mc.setOnMusicServiceConnectedListener(new MusicController.OnMusicServiceConnectedListener() {
            @Override
            public void onMusicServiceConnected() {
                setDrawerList();
            }
        });
        // Three cases: if already playing, start is called again; if not playing but playable,
        // nothing happens; if not playable, recovery is tried.
        if (mc.isPlaying()) {
            mc.start();
        } else if (!mc.isPlayable()) {
            mc.tryRecovery();
        }
    }

    @Override
    protected void onPostResume() {
        // Google admobの設定
        super.onPostResume();
        // The null check loads the ad once per activity instance rather than on every resume.
        if (mAdView == null) {
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * ExpandableListViewを構築する。
     */
    protected void setDrawerList() {
        // 親view用のデータ
        Map<String, String> startPoint = new HashMap<>();
        startPoint.put("title", getString(R.string.menu_music_select));
        List<Map<String, String>> parentList = new ArrayList<>();
        parentList.add(startPoint);
        // 子view用のデータ
        List<Map<String, String>> childList = new ArrayList<>();
        // Refreshed before the rows are built from it, so child rows and this list share one
        // order.
        mSortedList = Circumedia.getSortedList(Circumedia.SORT_EXIST_TITLE);
        for (Circumedia cm : mSortedList) {
            Map<String, String> child = new HashMap<>();
            child.put("title", cm.title);
            child.put("artist", cm.artist);
            childList.add(child);
        }
        List<List<Map<String, String>>> allChildList = new ArrayList<>();
        allChildList.add(childList);
        // ExpandableListView用のアダプタ
        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
                this,
                parentList,
                android.R.layout.simple_expandable_list_item_1,
                new String[]{"title"},
                new int[]{android.R.id.text1, android.R.id.text2},
                allChildList,
                android.R.layout.simple_expandable_list_item_2,
                new String[]{"title", "artist"},
                new int[]{android.R.id.text1, android.R.id.text2}
        ) {
            // 子viewのスタイルを変更する
            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                // super fills title and artist from the maps first. The styling is then applied on
                // every call, whether the view is new or recycled. Sizes 18 and 15 are in sp, the
                // default unit of setTextSize(float).
                View itemRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                TextView tv1 = itemRenderer.findViewById(android.R.id.text1);
                TextView tv2 = itemRenderer.findViewById(android.R.id.text2);
                tv1.setTextColor(getResources().getColor(R.color.titleListColor));
                tv1.setTextSize(18);
                tv1.setSingleLine(true);
                tv1.setEllipsize(TextUtils.TruncateAt.END);
                tv2.setTextColor(getResources().getColor(R.color.artistListColor));
                tv2.setSingleLine(true);
                tv2.setEllipsize(TextUtils.TruncateAt.END);
                tv2.setTextSize(15);
                return itemRenderer;
            }
        };
        // 設定を適用する
        mExpandableListView = findViewById(R.id.titleExpandableListView);
        mExpandableListView.setAdapter(adapter);
        // メディアが選択された時の処理
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // ExpandableListViewの子のポジションはリストの位置と同じ
                if (mSortedList.get(childPosition).exists()) {
                    // Only existing files are handed to MusicService.instance.next. A missing one
                    // shows the not-found toast, and the drawer stays open.
                    MusicService.instance.next(mSortedList.get(childPosition));
                    mDrawerLayout.closeDrawers();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.notFound, Toast.LENGTH_LONG).show();
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
        // ExpandableListViewの親viewを自動的に広げる
        mExpandableListView.expandGroup(0);
        // ExpandableListViewの設定
        mExpandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // スクロールが止まった地点のポジションを保存(左draverが開く時、位置を復元するため)
                if (scrollState == SCROLL_STATE_IDLE) {
                    mDrawerListPosition = mExpandableListView.getFirstVisiblePosition();
                    // getChildAt(0) is the first visible row, and its top is zero or negative when
                    // it is partly scrolled off. setSelectionFromTop later uses that value as the
                    // offset to return to the same pixel position.
                    mDrawerListY = mExpandableListView.getChildAt(0).getTop();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * バックボタンが押された時の処理
     */
    @Override
    public void onBackPressed() {
        // タイトル選択リストが表示させている場合はそれを隠す
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * アクティビティが破棄される時に一度だけ呼ばれる。
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("activity", "onDestroy");
        // Releases the shared MusicController that onStart obtained with this activity.
        MusicController.getInstance(this).release();
    }

    // オプションメニューの構築
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    // オプションメニューの処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_music_select:
                // Looks the list up again instead of using mExpandableListView, which stays null
                // until setDrawerList has run once.
                ExpandableListView expandableListView = findViewById(R.id.titleExpandableListView);
                expandableListView.expandGroup(0);
                mDrawerLayout.openDrawer(Gravity.START);
                result = true;
                break;
            case R.id.menu_play_music_enable:
                Intent intent = new Intent(this, MusicEnableSelectActivity.class);
                startActivity(intent);
                result = true;
                break;
            default:
                // Other items go to Activity's default handling.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
