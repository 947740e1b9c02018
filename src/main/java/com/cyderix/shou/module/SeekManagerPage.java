/*
 * An Android activity that shows two fragments as swipeable tabs under a styled title bar.
 * initLayout sets the content view and title bar, then builds both fragments and hands them, with
 * their tab labels, to the sliding tab view. Activity results are passed on to the first fragment
 * only.
 */
package com.cyderix.shou.module;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.shou.R;
import com.cyderix.shou.common.base.ITabClickListener;
import com.cyderix.shou.common.render.view.SlidingTabView;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @ClassName: SeekManagerPage
 * @Description: 急求管理
 */
public class SeekManagerPage extends TcActivity implements ITabClickListener
{
    @ViewInject(id = R.id.mAbSlidingTabView)
    public SlidingTabView mAbSlidingTabView;
    /**
     * Kept as a field so onActivityResult can pass results to it. It stays null until
     * initAbSlidingTabView runs.
     */
    private SeekManagerMySeek mSeekManagerMySeek;
    private SeekManagerSeekCollection mSeekManagerSeekCollection;

    @Override
    public void initLayout()
    {
        setTcContentView(R.layout.activity_main_page);
        mTcTitleBar = getTitleBar();
        mTcTitleBar.setLogo(R.drawable.button_selector_back);
        mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
        mTcTitleBar.setTitleText("急求管理");
        mTcTitleBar.setTitleTextBold(true);
        // The dimension resource is read in pixels, cast to int and converted by px2dip before it
        // is used as the title size.
        mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources().getDimension(R.dimen.text_size_level5)));
        mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

        initAbSlidingTabView();

    }

    /**
     * Only the first tab's fragment gets results; the second fragment is never called here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Covers results that arrive before initAbSlidingTabView has created the fragment.
        if (mSeekManagerMySeek != null)
        {
            mSeekManagerMySeek.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initAbSlidingTabView()
    {
        // With only two pages, a limit of 2 keeps both fragments alive while the user swipes
        // between them.
        mAbSlidingTabView.getViewPager().setOffscreenPageLimit(2);
        mSeekManagerMySeek = new SeekManagerMySeek(this);
        mSeekManagerSeekCollection = new SeekManagerSeekCollection(this);
        List<Fragment> mFragments = new ArrayList<>();
        mFragments.add(mSeekManagerMySeek);
        mFragments.add(mSeekManagerSeekCollection);
        // Labels pair with mFragments by index, so both lists must keep the same order and length.
        List<String> tabTexts = new ArrayList<>();
        tabTexts.add("我的急求");
        tabTexts.add("急求收藏");
        mAbSlidingTabView.setTabTextColor(getResources().getColor(R.color.sliding_text_normal));
        mAbSlidingTabView.setTabSelectColor(getResources().getColor(R.color.sliding_text_select));
        mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
        mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);
        mAbSlidingTabView.setTabTextSize(TcApplication.px2dip((int) getResources().getDimension(R.dimen.text_size_level4)));
        // Passing this as the tab listener routes tab clicks to onLoadData.
        mAbSlidingTabView.addItemViews(tabTexts, mFragments, null, this);
        mAbSlidingTabView.setTabPadding(20, 8, 20, 8);

    }

    /**
     * The empty body means a tab click loads nothing more here.
     */
    @Override
    public void onLoadData(View tabView)
    {

    }

}
