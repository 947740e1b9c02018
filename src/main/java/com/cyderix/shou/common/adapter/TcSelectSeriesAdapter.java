/*
 * Feeds a pinned-header list of TcSeries rows grouped by BrandName, and jumps the list when a side
 * letter bar reports a touch. setSectionAdapter stores the list, then updateTotalCount counts
 * brand changes between neighbouring rows and fillSections builds parallel section-name and
 * row-count arrays plus a map from brand to first row, all passed to the inherited
 * initSectionIndexer. getView names each row by its Value and heads it when its brand differs from
 * the previous row's, and onTouchingLetterChanged uses the map to jump and briefly shows the
 * touched string in an overlay window.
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

import com.cyderix.shou.R;
import com.cyderix.shou.common.base.ILetterChangedListener;
import com.cyderix.shou.common.base.IPinnedHeaderListView;
import com.cyderix.shou.entlty.TcSeries;

import java.util.HashMap;
import java.util.List;

/**
 * 车系选择适配器
 */
public class TcSelectSeriesAdapter extends MyBaseAdapter implements
        ILetterChangedListener {

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    /**
     * Maps each brand to the row where it starts; fillSections replaces it for every new list, and
     * onTouchingLetterChanged reads it.
     */
    private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();

    private int[] mCounts;

    private String[] mSections;

    /**
     * Brand count from updateTotalCount; it sizes mSections and mCounts, so it has to equal the
     * number of brand changes fillSections meets.
     */
    private int mSectionCounts;

    private List<TcSeries> mListDatas;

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

    public TcSelectSeriesAdapter(Context context) {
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
        // Rows are recycled, so the header visibility and the name are set on every call, or a
        // reused view keeps the previous row's values.
        LinearLayout titleView = (LinearLayout) convertView
                .findViewById(R.id.title);
        TextView nameView = (TextView) convertView.findViewById(R.id.name);
        TcSeries mTcSeries = mListDatas.get(position);
        TcSeries preObj = null;
        if(position > 0)
        {
            preObj = mListDatas.get(position - 1);
        }
        // Null for row 0, so the first row always gets a header.
        String preShortName = null;
        if(preObj != null)
        {
            preShortName = preObj.BrandName;
        }
        // The whole BrandName is compared, the same key the sections use, so neighbouring brands
        // that begin with the same character each get a header.
        String curShortName = mTcSeries.BrandName;
        if (!curShortName.equals(preShortName)) {
            setShortName(titleView, mTcSeries.BrandName);
        } else {
            titleView.setVisibility(View.GONE);
        }
        nameView.setText(mTcSeries.Value);
        View mView = convertView.findViewById(R.id.list_item_parent);
        // The clicked series travels in the tag, so the click listener reads the TcSeries from the
        // view rather than from a position.
        mView.setTag(mTcSeries);
        mView.setOnClickListener(mOnClickListener);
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
    public void setSectionAdapter(List<TcSeries> mLists) {
        if (mLists != null) {
            mListDatas = mLists;
            updateTotalCount(mLists);
            initSectionIndexer(mSections, mCounts);
            notifyDataSetChanged();
        }
    }

    /**
     * Counts BrandName changes between neighbouring rows, so a brand that reappears counts again:
     * X, Y, X gives three. An empty list gives zero sections and empty arrays.
     */
    private synchronized void updateTotalCount(List<TcSeries> mLists) {
        String currentSection = null;
        mSectionCounts = 0;
        int size = mLists.size();
        for (int i = 0; i < size; i++) {
            TcSeries object = mLists.get(i);
            if (!isTheSame(currentSection, object.BrandName)) {
                mSectionCounts++;
                currentSection = object.BrandName;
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
     * Records each brand's name and first row and sizes it from a running counter. With X at rows
     * 0 to 2, Y at row 3 and Z at rows 4 to 5, the counter is 4 at row 3 and still holds Y's
     * opening row, so mCounts[0] = 4 - 1 = 3; it resets to 0, Y's opening row goes uncounted but
     * Z's is counted, so at row 4 mCounts[1] = 1.
     */
    private void fillSections() {
        mSections = new String[mSectionCounts];
        mCounts = new int[mSectionCounts];
        alphaIndexer = new HashMap<String, Integer>();
        int count = mListDatas.size();
        int newSectionIndex = 0;
        int newSectionCounts = 0;
        String previousSection = null;
        for (int i = 0; i < count; i++) {
            newSectionCounts++;
            TcSeries obj = mListDatas.get(i);
            String currentSection = obj.BrandName;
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
                // above.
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
            // The touched string must equal a brand name exactly, and the value passed on is a row
            // index, not a section index.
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
