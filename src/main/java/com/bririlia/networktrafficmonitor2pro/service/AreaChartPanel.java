/*
 * Builds a floating traffic panel from an inflated layout: a radio technology label, up to three
 * network accessor icons, tx and rx labels with arrow images, and an area chart of recent traffic.
 * The outer client forwards settings and samples to these views, skipping writes that would not
 * change anything, and the floating panel theme preference can override the colors it is given.
 * Panel keeps two parallel sample lists, trims them to the share of the container it occupies,
 * tracks the largest value for scaling and draws filled paths from the newest sample at the right
 * edge leftward. Icon and arrow sizes come from the measured label height, so that work is posted
 * to run after layout.
 */
package com.bririlia.networktrafficmonitor2pro.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bririlia.networktrafficmonitor2pro.R;
import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;

import java.util.ArrayList;

public class AreaChartPanel extends AbstractClient{
    private View mWindow;
    private View mContainer;

    private TextView mRadioTechLabel;
    /**
     * Fixed at three slots: onNetworkAccessorChanged ignores any accessor past the third, and
     * resizeNetworkAccessorIcons takes its size from the first slot.
     */
    private ViewSwitcher[] mNetworkAccessors = new ViewSwitcher[3];
    private TextView mTxLabel;
    private TextView mRxLabel;
    private ImageView mTxArrow;
    private ImageView mRxArrow;

    /**
     * The chart view; its color getters are what the arrow resize methods read, so arrows are
     * drawn in the current bar colors.
     */
    private Panel mBars;

    public AreaChartPanel() {
    }

    public AreaChartPanel(LayoutInflater inflater) {
        super(inflater);
        // Inflated with a null root, so the window is not attached to any parent here; every view
        // lookup below goes through mContainer.
        mWindow = inflater.inflate(R.layout.panel_style_area_chart, null);
        mContainer = mWindow.findViewById(R.id.container);

        mRadioTechLabel = (TextView)mContainer.findViewById(R.id.panel_radio_tech);
        mNetworkAccessors[0] = (ViewSwitcher)mContainer.findViewById(R.id.panel_network_accessor_1);
        mNetworkAccessors[1] = (ViewSwitcher)mContainer.findViewById(R.id.panel_network_accessor_2);
        mNetworkAccessors[2] = (ViewSwitcher)mContainer.findViewById(R.id.panel_network_accessor_3);
        mTxLabel = (TextView)mContainer.findViewById(R.id.panel_tx_label);
        mRxLabel = (TextView)mContainer.findViewById(R.id.panel_rx_label);
        mTxArrow =  (ImageView)mContainer.findViewById(R.id.panel_tx_arrow);
        mRxArrow =  (ImageView)mContainer.findViewById(R.id.panel_rx_arrow);
        mBars = (Panel)mContainer.findViewById(R.id.panel_bars);
        // Gives the chart the container whose width it measures against; until this is set
        // Panel.addTraffic returns without storing anything.
        mBars.setContainer(mContainer);
    }

    @Override
    public View getWindow() {
        return mWindow;
    }

    @Override
    public View getContainer() {
        return mContainer;
    }

    @Override
    public void setTxLabel(String label) {
        // Compares against the current text so an unchanged label does not call setText again.
        if(!mTxLabel.getText().toString().equals(label))
            mTxLabel.setText(label);
    }

    @Override
    public void setRxLabel(String label) {
        if(!mRxLabel.getText().toString().equals(label))
            mRxLabel.setText(label);
    }

    @Override
    public void setTxLabelVisibility(boolean visible) {
        // Acts only on an actual change; the arrow is shown or removed together with the label,
        // and when shown it is redrawn at the label's current height.
        if(visible != (mTxLabel.getVisibility()==View.VISIBLE)) {
            mTxLabel.setVisibility(visible?View.VISIBLE:View.GONE);
            mTxArrow.setVisibility(visible?View.VISIBLE:View.GONE);
            if (visible)
                resizeTxArrow();
        }
    }

    @Override
    public void setRxLabelVisibility(boolean visible) {
        // Same rule as the tx side, applied to the rx label and arrow.
        if(visible != (mRxLabel.getVisibility()==View.VISIBLE)) {
            mRxLabel.setVisibility(visible?View.VISIBLE:View.GONE);
            mRxArrow.setVisibility(visible?View.VISIBLE:View.GONE);
            if (visible)
                resizeRxArrow();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void setTxRxLabelPositionMode(int mode) {
        // RelativeLayout.LayoutParams.removeRule() needs API 17
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return;
        // All four views start from no RIGHT_OF rule, so rules from the previous mode never mix
        // with the new order.
        RelativeLayout.LayoutParams txArrowParams = (RelativeLayout.LayoutParams)mTxArrow.getLayoutParams();
        RelativeLayout.LayoutParams rxArrowParams = (RelativeLayout.LayoutParams)mRxArrow.getLayoutParams();
        RelativeLayout.LayoutParams txLabelParams = (RelativeLayout.LayoutParams)mTxLabel.getLayoutParams();
        RelativeLayout.LayoutParams rxLabelParams = (RelativeLayout.LayoutParams)mRxLabel.getLayoutParams();
        txArrowParams.removeRule(RelativeLayout.RIGHT_OF);
        txLabelParams.removeRule(RelativeLayout.RIGHT_OF);
        rxArrowParams.removeRule(RelativeLayout.RIGHT_OF);
        rxLabelParams.removeRule(RelativeLayout.RIGHT_OF);

        // Mode 0 chains tx arrow, tx label, rx arrow, rx label from the left; the tx arrow keeps
        // no rule and anchors the row.
        if(mode == 0){
            txLabelParams.addRule(RelativeLayout.RIGHT_OF, R.id.panel_tx_arrow);
            rxArrowParams.addRule(RelativeLayout.RIGHT_OF, R.id.panel_tx_label);
            rxLabelParams.addRule(RelativeLayout.RIGHT_OF, R.id.panel_rx_arrow);
        }else if(mode ==1){
            // Mode 1 puts the rx pair first and the tx pair after it; any other mode leaves all
            // four rules removed.
            txArrowParams.addRule(RelativeLayout.RIGHT_OF, R.id.panel_rx_label);
            txLabelParams.addRule(RelativeLayout.RIGHT_OF, R.id.panel_tx_arrow);
            rxLabelParams.addRule(RelativeLayout.RIGHT_OF, R.id.panel_rx_arrow);
        }
    }

    @Override
    public void onPositionModeChanged(int mode) {
    }

    @Override
    public void setRadioTech(String label) {
        if(!mRadioTechLabel.getText().toString().equals(label))
            mRadioTechLabel.setText(label);
    }

    @Override
    public void setRadioTechVisibility(boolean visible) {
        if(visible != (mRadioTechLabel.getVisibility()==View.VISIBLE))
            mRadioTechLabel.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    @Override
    public void setTrafficBarsVisibility(boolean visible) {
        if(visible != (mBars.getVisibility() == View.VISIBLE))
            mBars.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    @Override
    public void addTraffic(long txBps, long rxBps) {
        // Samples that arrive while the chart is hidden are dropped, not buffered, so the history
        // has a gap when it is shown again.
        if(mBars.getVisibility() == View.VISIBLE) {
            mBars.addTraffic(txBps, rxBps);
        }
    }

    @Override
    public void setMonitorFilter(int mode) {
        mBars.setMonitorFilter(mode);
    }

    /**
     * Sets the number of traffic bars, affecting the width of the traffic bars.
     */
    @Override
    public void setNumTrafficBars(int numBars) throws UnsupportedOperationException {
        // Panel only grows its lists here; a smaller count takes effect on the next addTraffic,
        // which trims to it.
        mBars.setNumTrafficBars(numBars);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Theme 0 and 1 replace the given color with the fixed light or dark one; any other theme
        // value keeps the caller's color.
        int theme = (Integer) ConfigController.getPreference(
                mContainer.getContext(),ConfigController.SP_KEY_FLOATING_PANEL_THEME);
        if(theme == 0) {
            color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_LIGHT_BACKGROUND_COLOR);
        }else if(theme == 1) {
            color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_DARK_BACKGROUND_COLOR);
        }
        mContainer.setBackgroundColor(color);
    }

    /**
     * Sets the color of the labels' text.
     */
    @Override
    public void setForegroundColor(int color) {
        // Same theme rule as setBackgroundColor, applied to the text of all three labels.
        int theme = (Integer) ConfigController.getPreference(
                mRadioTechLabel.getContext(),ConfigController.SP_KEY_FLOATING_PANEL_THEME);
        if(theme == 0) {
            color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_LIGHT_FOREGROUND_COLOR);
        }else if(theme == 1) {
            color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_DARK_FOREGROUND_COLOR);
        }
        mRadioTechLabel.setTextColor(color);
        mTxLabel.setTextColor(color);
        mRxLabel.setTextColor(color);
    }

    @Override
    public void setTxColor(final int color) {
        int theme = (Integer) ConfigController.getPreference(
                mTxArrow.getContext(),ConfigController.SP_KEY_FLOATING_PANEL_THEME);
        // The themed color goes to both the arrow and the tx bars, so they share one color.
        int arrowcolor = color;
        if(theme == 0) {
            arrowcolor = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_LIGHT_TX_COLOR);
        }else if(theme == 1) {
            arrowcolor = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_DARK_TX_COLOR);
        }
        final int finalColor = arrowcolor;
        // Posted so the label has a measured height. Width is three quarters of the height after
        // integer division, e.g. a 36 px label with 3 px padding top and bottom gives height 30
        // and width 30/4*3 = 21.
        mTxArrow.post(new Runnable() {
            @Override
            public void run() {
                int height = mTxLabel.getHeight() - mTxArrow.getPaddingTop() - mTxArrow.getPaddingBottom();
                int width = height/4*3;
                mTxArrow.setImageDrawable(createArrowDrawable(width, height, finalColor, 0));
            }
        });
        // Set synchronously, before the posted runnable runs, so any later resizeTxArrow call
        // reads this color.
        mBars.setTxBarColor(arrowcolor);
    }

    @Override
    public void setRxColor(final int color) {
        int theme = (Integer) ConfigController.getPreference(
                mRxArrow.getContext(),ConfigController.SP_KEY_FLOATING_PANEL_THEME);
        int arrowcolor = color;
        if(theme == 0) {
            arrowcolor = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_LIGHT_RX_COLOR);
        }else if(theme == 1) {
            arrowcolor = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_DARK_RX_COLOR);
        }
        final int finalColor = arrowcolor;
        mRxArrow.post(new Runnable() {
            @Override
            public void run() {
                int height = mRxLabel.getHeight() - mRxArrow.getPaddingTop() - mRxArrow.getPaddingBottom();
                int width = height/4*3;
                // Same as the tx arrow but with 180 as the last argument, the value resizeRxArrow
                // also passes.
                mRxArrow.setImageDrawable(createArrowDrawable(width, height, finalColor, 180));
            }
        });
        mBars.setRxBarColor(arrowcolor);
    }

    @Override
    public void setFontFamily(String name) {
        // One typeface instance is shared by all three labels.
        Typeface typeface = Typeface.create(name, Typeface.NORMAL);
        mRadioTechLabel.setTypeface(typeface);
        mTxLabel.setTypeface(typeface);
        mRxLabel.setTypeface(typeface);
    }

    @Override
    public void setTextSize(int size) {
        // Points are converted with the screen's physical dpi rather than the font scale, so the
        // size does not follow the system font setting.
        mRadioTechLabel.setTextSize(TypedValue.COMPLEX_UNIT_PT, size);
        mTxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PT, size);
        mRxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PT, size);
        // Fit the icons to the new text height
        resizeImages();
    }

    private void resizeImages(){
        // The outer post waits for the new text size to be laid out; each resize method posts once
        // more, so sizes are read on a later pass of the queue.
        mNetworkAccessors[0].post(new Runnable() {
            @Override
            public void run() {
                resizeNetworkAccessorIcons();
                resizeTxArrow();
                resizeRxArrow();
            }
        });
    }

    private void resizeNetworkAccessorIcons(){
        mNetworkAccessors[0].post(new Runnable() { // Posted so the label height is measured
            @Override
            public void run() {
                ViewGroup.LayoutParams params = mNetworkAccessors[0].getLayoutParams();
                // Icons are square, sized to the tx label height minus the first switcher's
                // vertical padding; the first slot's params object is edited and then assigned to
                // all three switchers.
                params.width = params.height = mTxLabel.getHeight() - mNetworkAccessors[0].getPaddingTop() - mNetworkAccessors[0].getPaddingBottom();

                for(ViewSwitcher accessor : mNetworkAccessors) {
                    accessor.setLayoutParams(params);
                }
            }
        });
    }

    private void resizeTxArrow(){
        mTxArrow.post(new Runnable() {
            @Override
            public void run() {
                int height = mTxLabel.getHeight() - mTxArrow.getPaddingTop() - mTxArrow.getPaddingBottom();
                int width = height/4*3;
                mTxArrow.setImageDrawable(createArrowDrawable(width, height, mBars.getTxBarColor(), 0));
            }
        });
    }

    private void resizeRxArrow(){
        mRxArrow.post(new Runnable() {
            @Override
            public void run() {
                int height = mRxLabel.getHeight() - mRxArrow.getPaddingTop() - mRxArrow.getPaddingBottom();
                int width = height/4*3;
                mRxArrow.setImageDrawable(createArrowDrawable(width, height, mBars.getRxBarColor(),180));
            }
        });
    }

    @Override
    public void onNetworkAccessorChanged(ArrayList<String> accessors) {
        // Walks all three slots: those with a matching accessor get its icon, the rest are hidden
        // and have both images cleared.
        int numshown = mNetworkAccessors.length;
        int numaccessors = accessors != null? accessors.size(): 0;
        for(int i = 0; i < numshown; ++i) {
            ViewSwitcher switcher = mNetworkAccessors[i];
            if(i < numaccessors) {
                Drawable icon = IconCache.getIcon(switcher.getContext(), accessors.get(i));
                // A name with no cached icon leaves that slot showing whatever it had before.
                if(icon != null){
                    // The icon goes into the hidden child and showNext swaps it in, so the change
                    // goes through the switcher's normal view flip.
                    ImageView imageView = (ImageView)switcher.getNextView();
                    imageView.setImageDrawable(icon);
                    if(switcher.getVisibility() != View.VISIBLE)
                        switcher.setVisibility(View.VISIBLE);
                    switcher.showNext();
                }
            }else {
                switcher.setVisibility(View.GONE);
                ((ImageView)switcher.getNextView()).setImageDrawable(null); // free memory
                ((ImageView)switcher.getCurrentView()).setImageDrawable(null); // free memory
            }
        }

        // Posted so the sizing happens after the visibility changes above have been laid out.
        mNetworkAccessors[0].post(new Runnable() { // Resize the icons once they are laid out
            @Override
            public void run() {
                resizeNetworkAccessorIcons();
            }
        });
    }

    @Override
    public String getName(Context ctx) {
        return ctx.getString(R.string.panel_style_name_area_chart);
    }

    @Override
    public int getDemoDrawableId() {
        return R.drawable.panel_style_area_chart;
    }

    /**
     * The body of this client. An area chart
     */
    public static class Panel extends View {

        /**
         * Only its width is used: it sets the bar spacing in onDraw and the kept sample count in
         * addTraffic.
         */
        private View mContainer;

        // The buffer of the traffic historic. The index 0 holds the oldest.
        private ArrayList<Long> mTx;
        /**
         * Changed in step with mTx everywhere, so both have the same length and index i in each
         * refers to the same sample.
         */
        private ArrayList<Long> mRx;

        /**
         * Largest value in the current filter's terms (tx+rx, rx or tx); onDraw maps it to the
         * full panel height.
         */
        private long   mMaxSum;

        private int    mNumBars;
        private int    mTxColor;
        private int    mRxColor;
        // 0: total, 1: tx, 2: rx
        private int    mFilterMode = MONITOR_FILTER_MODE_NONE;
        private Paint  mTxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint  mRxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Path mTxPath = new Path();
        private Path mRxPath = new Path();
        /**
         * True when every stored sample is zero on both lines, letting addTraffic skip its scan
         * and its redraw while traffic stays at zero.
         */
        private boolean mWasNoBar = false;

        public Panel(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Sets the View containing the traffic bars. Must call this before {@link #addTraffic(long, long)}
         */
        public void setContainer(View container) {
            mContainer = container;
        }

        /**
         * Sets the Tx color
         */
        public void setTxBarColor(int color) {
            mTxPaint.setColor(color);
            mTxColor = color;
        }

        public void setRxBarColor(int color) {
            mRxPaint.setColor(color);
            mRxColor = color;
        }

        public int getTxBarColor() {return mTxColor;}
        public int getRxBarColor() {return mRxColor;}

        @SuppressLint("NewApi")
        public void setMonitorFilter(int mode) {
            mFilterMode = mode;
            // Resets the scale, then recomputes it passing 0 as the pending sample so only stored
            // samples raise it; findMaxSum reads mTx, so the lists must already exist.
            mMaxSum = 0;
            mMaxSum = findMaxSum(mMaxSum, 0);
            // postInvalidateOnAnimation needs API 16, which the SuppressLint covers; older devices
            // fall back to postInvalidate.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                postInvalidateOnAnimation();
            else
                postInvalidate();
        }

        /**
         * Sets the number of traffic bars, affecting the width of the traffic bars.
         */
        public void setNumTrafficBars(int n) {
            mNumBars = n;
            // The first call creates both lists; later calls replace them only when growing,
            // copying old samples in order. A smaller n leaves the lists as they are until
            // addTraffic trims them.
            if(mTx == null) {
                mTx = new ArrayList<Long>(mNumBars);
                mRx = new ArrayList<Long>(mNumBars);
            }else if(n > mTx.size()) {
                ArrayList<Long> ref = mTx;
                mTx = new ArrayList<Long>(mNumBars);
                mTx.addAll(ref);

                ref = mRx;
                mRx = new ArrayList<Long>(mNumBars);
                mRx.addAll(ref);
            }
        }

        /**
         * Adds a new traffic sample
         */
        @SuppressLint("NewApi")
        public void addTraffic(long txBytes, long rxBytes) {
            // Requires both setContainer and setNumTrafficBars to have been called; otherwise the
            // sample is silently ignored.
            if (mContainer == null || mTx == null|| mRx == null)
                return;
            // Keeps only as many samples as fit the panel's share of the container. E.g. 20 bars,
            // panel 150 px, container 200 px: 0.75 gives 15, the loop below trims to 16 and the
            // add makes 17. If both widths are still 0, 0/0f is NaN and the cast yields 0.
            float percentage = getWidth() / (float)mContainer.getWidth();
            int shrankNumBars = (int)(mNumBars * percentage);
            // If all previous entries have no bar, we postInvalidates*Animation only if there is a new bar,
            // to prevent continuously redrawing in onDraw().
            boolean hasNoBar = mWasNoBar;
            // The scan is skipped while the last state was all zeros. Otherwise the loop stops at
            // the first non-zero sample, so hasNoBar ends true only if every stored sample is
            // zero; an empty list also gives true.
            if(!hasNoBar) {
                hasNoBar = true;
                for(int i = 0, n=mTx.size(); i < n; ++i) {
                    hasNoBar = 0 == mTx.get(i) && 0 == mRx.get(i);
                    if(!hasNoBar)
                        break;
                }
            }

            // Drop the oldest entries that no longer fit
            while(mTx.size() > shrankNumBars + 1) {
                // Both lists drop their oldest sample together, keeping them the same length.
                mTx.remove(0);
                mRx.remove(0);
            }

            // maxSum helps scaling when drawing and includes the new value.
            mMaxSum = findMaxSum(txBytes, rxBytes);

            mTx.add(txBytes);
            mRx.add(rxBytes);

            // Mark the state, and if the new entry has no bar, then all entries have no bar.
            mWasNoBar = hasNoBar && 0 == txBytes && 0 == rxBytes;

            // Only update perceivable chart
            boolean visible = !mWasNoBar && mContainer.getAlpha() > 0;
            // With a fully transparent container the sample is still stored but no redraw is
            // requested.
            if(visible) {
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    postInvalidateOnAnimation();
                else
                    postInvalidate();
            }
        }

        /**
         * Returns the largest value the chart must fit, from the pending pair and every stored
         * sample, summed or taken from one line depending on the filter. E.g. pending tx 300 and
         * rx 200 with a stored maximum sum of 400 gives 500 in total mode. An unknown mode gives
         * 0.
         */
        private long findMaxSum(long txBps, long rxBps) {
            int mode = mFilterMode;
            int n = mTx.size();
            long maxBps;
            if(mode == MONITOR_FILTER_MODE_NONE) {
                // Include the pending drawing data
                maxBps = txBps + rxBps;
                for(int i = 0; i < n; ++i)
                    maxBps = Math.max(maxBps, mTx.get(i) + mRx.get(i));
            } else if(mode == MONITOR_FILTER_MODE_DOWNLOAD) {
                maxBps = rxBps;
                for(int i = 0; i < n; ++i)
                    maxBps = Math.max(maxBps, mRx.get(i));
            } else if(mode == MONITOR_FILTER_MODE_UPLOAD) {
                maxBps = txBps;
                for(int i = 0; i < n; ++i)
                    maxBps = Math.max(maxBps, mTx.get(i));
            } else {
                maxBps = 0;
            }
            return maxBps;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // This guard also protects the barWidth division below. With no samples yet there is
            // nothing to draw.
            if(mNumBars == 0 || mTx.isEmpty()) return;

            int wholeWidth = mContainer.getWidth();
            int width = getWidth();
            int height = getHeight();
            // Spacing is measured on the whole container, e.g. 200 px and 20 bars gives 10 px;
            // integer division drops any remainder.
            int barWidth = wholeWidth / mNumBars;
            long maxSum = mMaxSum;
            int numData = mTx.size();
            int mode = mFilterMode;


            // TOTAL: draw 2 stacked areas
            if(mode == MONITOR_FILTER_MODE_NONE) {
                mRxPath.reset();
                mTxPath.reset();
                int x = 0;
                for(int i = numData - 1, lastPoint = i; i >= 0; i--) {
                    // The newest sample sits at the right edge and each older one barWidth further
                    // left: with width 150 and barWidth 10, index numData-1 is at x 150 and the
                    // next at 140.
                    x = width - barWidth * (numData - i - 1);
                    // Scaled so mMaxSum reaches the top, e.g. height 40, rx 500, maxSum 1000 gives
                    // y = 40 - 20 = 20. If both the value and maxSum are 0, 0/0f is NaN, the cast
                    // gives 0 and the point lies on the bottom edge.
                    int rxY = height - (int)(mRx.get(i) / (float) maxSum * height);
                    // The tx line is drawn at tx+rx, stacking upload on top of download.
                    int txSum = height - (int)((mTx.get(i)+mRx.get(i)) / (float) maxSum * height);
                    // Create path for line connecting.
                    if(i == lastPoint) {
                        mRxPath.moveTo(x, rxY);
                        mTxPath.moveTo(x, txSum);
                    } else {
                        mRxPath.lineTo(x, rxY);
                        mTxPath.lineTo(x, txSum);
                    }
                }
                // After the loop x holds the oldest point; dropping to the bottom there and
                // running back to the right edge closes each area along the baseline.
                mTxPath.lineTo(x, height);
                mTxPath.lineTo(width, height);
                mRxPath.lineTo(x, height);
                mRxPath.lineTo(width, height);

                // Use Rx path to clip Tx path and draw
                canvas.save();
                // Clipping out the rx area leaves the tx fill only in the band between the rx line
                // and the summed line; the rx fill drawn after the restore covers the rest.
                canvas.clipPath(mRxPath, Region.Op.DIFFERENCE);
                canvas.drawPath(mTxPath, mTxPaint);
                canvas.restore();
                canvas.drawPath(mRxPath, mRxPaint);
            } else {
                // TX/RX: draw 1 area
                Path path = (mode == MONITOR_FILTER_MODE_DOWNLOAD) ? mRxPath : mTxPath;
                Paint paint = (mode == MONITOR_FILTER_MODE_DOWNLOAD) ? mRxPaint : mTxPaint;
                ArrayList<Long> dataset = (mode == MONITOR_FILTER_MODE_DOWNLOAD) ? mRx : mTx;

                path.reset();
                int x = 0;
                for(int i = numData - 1, lastPoint = i; i >= 0; i--) {
                    x = width - barWidth * (numData - i - 1);
                    int y = height - (int)(dataset.get(i) / (float) maxSum * height);
                    // Create path for filling space.
                    if(i == lastPoint) {
                        path.moveTo(x,y);
                    } else {
                        path.lineTo(x,y);
                    }
                }
                // Closes the single area along the bottom edge the same way as the stacked paths.
                path.lineTo(x, height);
                path.lineTo(width, height);
                canvas.drawPath(path, paint);
            }
        }
    }
}
