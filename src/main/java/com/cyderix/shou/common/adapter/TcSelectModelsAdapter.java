/*
 * Feeds a pinned-header list whose TcUnit rows are brands, car series or car models, keyed by
 * GroupName, BrandName or car_YearType respectively, and jumps the list on side letter touches.
 * setSectionAdapter stores the list, then updateTotalCount counts key changes between neighbouring
 * rows and fillSections builds section names, row counts and a map from section name to first row
 * for the inherited initSectionIndexer. getView picks a header rule by the row's type and heads a
 * row whose key differs from the previous row's. onTouchingLetterChanged uses the map to jump and
 * shows the letter in an overlay window that a delayed runnable hides.
 */
package com.cyderix.shou.common.adapter;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyderix.common.entlty.TcUnit;
import com.cyderix.shou.R;
import com.cyderix.shou.common.base.ILetterChangedListener;
import com.cyderix.shou.common.base.IPinnedHeaderListView;
import com.cyderix.shou.entlty.TcBrand;
import com.cyderix.shou.entlty.TcCarSeries;
import com.cyderix.shou.entlty.TcModels;

import java.util.HashMap;
import java.util.List;

/**
 * 车型选择适配器
 */
public class TcSelectModelsAdapter extends MyBaseAdapter implements
        ILetterChangedListener {

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    /**
     * Section name to first row; for model rows the name carries the 款 suffix, so a lookup must
     * include it to match.
     */
    private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();

    private int[] mCounts;

    private String[] mSections;

    /**
     * Section count from updateTotalCount; it sizes mSections and mCounts, so it has to equal the
     * number of key changes fillSections meets.
     */
    private int mSectionCounts;

    private List<TcUnit> mListDatas;

    /**
     * List to scroll on a letter touch; null until initParams runs, and while it is null letter
     * touches do nothing.
     */
    private IPinnedHeaderListView parent;

    private boolean monitorLetterScrollAction = true;

    private View overlay;

    private Handler handler;

    private OverlayThread overlayThread;

    private View.OnClickListener mOnClickListener = null;

    public TcSelectModelsAdapter(Context context) {
        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mListDatas == null ? 0 : mListDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mListDatas == null ? null : mListDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateOnClickListener(View.OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.brand_list_item_page,
                    null);
        }
        View mView = convertView.findViewById(R.id.list_item_parent);
        // The tag is the row position, not the unit, so the click listener resolves the row
        // through getItem.
        mView.setTag(position);
        mView.setOnClickListener(mOnClickListener);
        // Rows are recycled, so each branch below sets both the header visibility and the name, or
        // a reused view keeps the old row's values.
        LinearLayout titleView = (LinearLayout) convertView
                .findViewById(R.id.title);
        TextView nameView = (TextView) convertView.findViewById(R.id.name);
        Object obj = mListDatas.get(position);
        // The previous row is cast to the current row's type, so the list is expected to hold one
        // type throughout; a mix throws ClassCastException.
        if (obj instanceof TcBrand) {
            // 当为品牌资料的时候
            TcBrand mTcBrand = (TcBrand) obj;
            TcBrand preObj = null;
            if (position > 0) {
                preObj = (TcBrand) mListDatas.get(position - 1);
            }
            // Row 0 compares against '_', so it gets a header unless its GroupName begins with
            // that character; brand headers follow the first character only.
            char preShortName = '_';
            if (preObj != null) {
                preShortName = preObj.GroupName.charAt(0);
            }
            char curShortName = mTcBrand.GroupName.charAt(0);
            if (curShortName != preShortName) {
                setShortName(titleView, mTcBrand.GroupName);
            } else {
                titleView.setVisibility(View.GONE);
            }
            nameView.setText(mTcBrand.Name);
        } else if (obj instanceof TcCarSeries) {
            // 当为车系资料的时候
            TcCarSeries mTcCarSeries = (TcCarSeries) obj;
            TcCarSeries preObj = null;
            if (position > 0) {
                preObj = (TcCarSeries) mListDatas.get(position - 1);
            }
            String preShortName = null;
            if (preObj != null) {
                preShortName = preObj.BrandName;
            }
            // Series headers compare the whole BrandName, the same key the sections use.
            String curShortName = mTcCarSeries.BrandName;
            if (!curShortName.equals(preShortName)) {
                setShortName(titleView, mTcCarSeries.BrandName);
            } else {
                titleView.setVisibility(View.GONE);
            }
            nameView.setText(mTcCarSeries.SerialName);
        } else if (obj instanceof TcModels) {
            // 当为车型资料的时候
            TcModels mTcModels = (TcModels) obj;
            TcModels preObj = null;
            if (position > 0) {
                preObj = (TcModels) mListDatas.get(position - 1);
            }
            // Null for row 0, and equals(null) is false, so the first model row always gets a
            // header.
            String preShortName = null;
            if (preObj != null) {
                preShortName = preObj.car_YearType;
            }
            String curShortName = mTcModels.car_YearType;
            if (!curShortName.equals(preShortName)) {
                // The header text gets the 款 suffix, matching the section name fillSections builds
                // for model rows.
                setShortName(titleView, curShortName + "款");
            } else {
                titleView.setVisibility(View.GONE);
            }
            nameView.setText(mTcModels.car_Name);
        }
        return convertView;
    }

    private void setShortName(LinearLayout titleView, String shortName) {
        titleView.setVisibility(View.VISIBLE);
        TextView shortNameView = (TextView) titleView
                .findViewById(R.id.shortName);
        shortNameView.setText(shortName);
    }

    /**
     * A null list is ignored and the old data stays. mListDatas is set first because fillSections
     * reads it, and the arrays must exist before initSectionIndexer reads them.
     */
    public void setSectionAdapter(List<TcUnit> mLists) {
        if (mLists != null) {
            mListDatas = mLists;
            updateTotalCount(mLists);
            initSectionIndexer(mSections, mCounts);
            notifyDataSetChanged();
        }
    }

    /**
     * Rows of any other type leave currentSection as it was and open no section, as in
     * fillSections, so both passes agree. An empty list gives zero sections.
     */
    private synchronized void updateTotalCount(List<TcUnit> mLists) {
        String currentSection = null;
        mSectionCounts = 0;
        int size = mLists.size();
        for (int i = 0; i < size; i++) {
            Object object = mLists.get(i);
            if (object instanceof TcBrand) {
                if (!isTheSame(currentSection, ((TcBrand) object).GroupName)) {
                    mSectionCounts++;
                    currentSection = ((TcBrand) object).GroupName;
                }
            } else if (object instanceof TcCarSeries) {
                if (!isTheSame(currentSection, ((TcCarSeries) object).BrandName)) {
                    mSectionCounts++;
                    currentSection = ((TcCarSeries) object).BrandName;
                }
            } else if (object instanceof TcModels) {
                // Counted on the bare year; fillSections appends 款 to each, which keeps equal
                // years equal and different years different, so both passes find the same changes.
                if (!isTheSame(currentSection, ((TcModels) object).car_YearType)) {
                    mSectionCounts++;
                    currentSection = ((TcModels) object).car_YearType;
                }
            }

        }
        fillSections();
    }

    @Override
    public int getPositionForSection(int section) {
        // Gives -1 while the inherited mIndexer is still null.
        return mIndexer == null ? -1 : mIndexer.getPositionForSection(section);
    }

    private boolean isTheSame(String previousSection, String newSection) {
        return previousSection == null ? newSection == null
                : previousSection.equals(newSection);
    }

    /**
     * Records each section's name and first row and sizes it from a running counter. With years
     * 2019 at rows 0 to 1 and 2020 at rows 2 to 4, the counter is 3 at row 2 and still holds the
     * row that opened 2020, so mCounts[0] = 3 - 1 = 2; it then resets to 0, and the last-row step
     * gives 2020 a count of 2 + 1 = 3.
     */
    private void fillSections() {
        mSections = new String[mSectionCounts];
        mCounts = new int[mSectionCounts];
        alphaIndexer = new HashMap<String, Integer>();
        int count = mListDatas.size();
        int newSectionIndex = 0;
        int newSectionCounts = 0;
        // Declared outside the loop so a row of another type keeps the previous key instead of
        // opening a section.
        String currentSection = null;
        String previousSection = null;
        for (int i = 0; i < count; i++) {
            newSectionCounts++;
            Object obj = mListDatas.get(i);
            if (obj instanceof TcBrand) {
                // 当为品牌资料的时候
                currentSection = ((TcBrand) obj).GroupName;
            } else if (obj instanceof TcCarSeries) {
                // 当为车系资料的时候
                currentSection = ((TcCarSeries) obj).BrandName;
            } else if (obj instanceof TcModels) {
                // 当为车型资料的时候
                currentSection = ((TcModels) obj).car_YearType + "款";
            }
            if (!isTheSame(previousSection, currentSection)) {
                alphaIndexer.put(currentSection, i);
                mSections[newSectionIndex] = currentSection;
                previousSection = currentSection;
                if (newSectionIndex == 1) {
                    mCounts[0] = newSectionCounts - 1;
                } else if (newSectionIndex != 0) {
                    mCounts[newSectionIndex - 1] = newSectionCounts;
                }
                // Row 0 skips the reset, which is why the first section's count needs the -1
                // above, while later sections take the counter as it stands.
                if (i != 0) {
                    newSectionCounts = 0;
                }
                ++newSectionIndex;
            }
            if (i == count - 1) {
                // The last section's count is written at the last row, also when that row opens
                // it. A later section's reset at its opening row dropped that row, so +1 adds it
                // back; the first section was never reset. With C at rows 5 and 6, the counter is
                // 1 at row 6, giving 2.
                mCounts[newSectionIndex - 1] = newSectionIndex == 1 ? newSectionCounts
                        : newSectionCounts + 1;
            }
        }
    }

    /**
     * Adds the overlay as its own application window sized to its content, taking neither touches
     * nor focus, so the list beneath keeps working.
     */
    private void initOverlay() {
        overlay = mLayoutInflater.inflate(R.layout.overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        // A failed addView is swallowed: overlay stays set but unattached, so later touches update
        // its text without adding it again, and removeOverlay's getParent check skips it.
        try {
            windowManager.addView(overlay, lp);
        } catch (Exception e) {
            System.gc();
        }
    }

    /**
     * Takes the letter overlay's window away. Its page calls this when it is destroyed, since the
     * window would outlive the activity.
     */
    public void removeOverlay() {
        if (overlay != null && overlay.getParent() != null) {
            ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                    .removeView(overlay);
        }
    }

    /**
     * One reused instance, posted on handler to hide the overlay, so removeCallbacks can cancel a
     * pending hide.
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTouchingLetterChanged(String letter) {
        if (parent != null && monitorLetterScrollAction) {
            // The touched string must equal a section name exactly, and the value passed on is a
            // row index, not a section index.
            Integer value = alphaIndexer.get(letter);
            if (value != null) {
                parent.setSpecifiedSection(value);
                if (overlay == null) {
                    initOverlay();
                }
                TextView textView = (TextView) overlay
                        .findViewById(R.id.overlay_text);
                textView.setText(letter);
                overlay.setVisibility(View.VISIBLE);
                // new Handler() binds to the calling thread's Looper, so the first matched touch
                // has to arrive on a thread that has one, such as the UI thread.
                if (handler == null) {
                    handler = new Handler();
                }
                if (overlayThread == null) {
                    overlayThread = new OverlayThread();
                }
                // Cancelling before posting restarts the timer: the overlay hides 1500 ms after
                // the last matched touch, not the first.
                handler.removeCallbacks(overlayThread);
                handler.postDelayed(overlayThread, 1500);

            }
        }
    }

    /**
     * Letter touches take effect only after this is called with a non-null list and true.
     */
    public void initParams(IPinnedHeaderListView listView,
            boolean monitorLetterScrollAction) {
        parent = listView;
        this.monitorLetterScrollAction = monitorLetterScrollAction;
    }

}
