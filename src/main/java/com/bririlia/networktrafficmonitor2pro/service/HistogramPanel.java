/*
 * Builds a floating panel that shows a radio-tech label, up to three network accessor icons, tx
 * and rx labels with arrow images, and a bar chart of recent traffic drawn by the nested Panel
 * view. Callers push each tx/rx sample through addTraffic, which reaches Panel only while the bars
 * are visible. Panel keeps parallel tx and rx lists, trims them to the bars that fit, tracks the
 * largest value for scaling, and draws from the right edge leftward. Colour setters read the saved
 * theme preference and may replace the passed colour. Arrow and icon sizes follow the label
 * height, so they are recomputed in posted runnables. Panel needs setContainer and
 * setNumTrafficBars before it records any sample.
 */
package com.bririlia.networktrafficmonitor2pro.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

public class HistogramPanel extends AbstractClient {
	private View mWindow;
	private View mContainer;
	private TextView mRadioTechLabel;
	private TextView mTxLabel;
	private TextView mRxLabel;
	private ImageView mTxArrow;
	private ImageView mRxArrow;
	/**
	 * Fixed at three slots; onNetworkAccessorChanged fills at most this many and ignores any
	 * further names.
	 */
	private ViewSwitcher[] mNetworkAccessors = new ViewSwitcher[3];
	private Panel mBars;

	public HistogramPanel() {
	}

	public HistogramPanel(LayoutInflater inflater) {
		super(inflater);

		mWindow = inflater.inflate(R.layout.panel_style_histogram_chart, null);
		mContainer = mWindow.findViewById(R.id.container);

		mRadioTechLabel = (TextView) mContainer.findViewById(R.id.panel_radio_tech);
		mNetworkAccessors[0] = (ViewSwitcher) mContainer.findViewById(R.id.panel_network_accessor_1);
		mNetworkAccessors[1] = (ViewSwitcher) mContainer.findViewById(R.id.panel_network_accessor_2);
		mNetworkAccessors[2] = (ViewSwitcher) mContainer.findViewById(R.id.panel_network_accessor_3);
		mTxLabel = (TextView) mContainer.findViewById(R.id.panel_tx_label);
		mRxLabel = (TextView) mContainer.findViewById(R.id.panel_rx_label);
		mTxArrow = (ImageView) mContainer.findViewById(R.id.panel_tx_arrow);
		mRxArrow = (ImageView) mContainer.findViewById(R.id.panel_rx_arrow);
		mBars = (Panel) mContainer.findViewById(R.id.panel_bars);
		// Panel scales its bar count and bar width by the container's width, so it needs the
		// container before addTraffic or onDraw run.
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
	public void setTxLabel(String text) {
		// The text is only set when it differs, so repeated identical updates leave the view
		// untouched.
		if (!mTxLabel.getText().toString().equals(text))
			mTxLabel.setText(text);
	}

	@Override
	public void setRxLabel(String text) {
		if (!mRxLabel.getText().toString().equals(text))
			mRxLabel.setText(text);
	}

	@Override
	public void setTxLabelVisibility(boolean visibility) {
		// Work happens only on a real toggle; hiding uses GONE, so the label and arrow give up
		// their space in the row.
		boolean isVisible = (mTxLabel.getVisibility() == View.VISIBLE);
		if (visibility != isVisible) {
			mTxLabel.setVisibility(visibility ? View.VISIBLE : View.GONE);
			mTxArrow.setVisibility(visibility ? View.VISIBLE : View.GONE);
			if (visibility) {
				// The arrow image is rebuilt each time it becomes visible, because its size is
				// derived from the label height.
				resizeTxArrow();
			}
		}
	}

	@Override
	public void setRxLabelVisibility(boolean visibility) {
		boolean isVisible = (mRxLabel.getVisibility() == View.VISIBLE);
		if (visibility != isVisible) {
			mRxLabel.setVisibility(visibility ? View.VISIBLE : View.GONE);
			mRxArrow.setVisibility(visibility ? View.VISIBLE : View.GONE);
			if (visibility) {
				resizeRxArrow();
			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void setTxRxLabelPositionMode(int positionMode) {
		// RelativeLayout.LayoutParams.removeRule exists only from API 17, so older systems keep
		// the order from the layout file.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return;
		}
		RelativeLayout.LayoutParams txArrowParam = (RelativeLayout.LayoutParams) mTxArrow.getLayoutParams();
		RelativeLayout.LayoutParams rxArrowParam = (RelativeLayout.LayoutParams) mRxArrow.getLayoutParams();
		RelativeLayout.LayoutParams txLabelParam = (RelativeLayout.LayoutParams) mTxLabel.getLayoutParams();
		RelativeLayout.LayoutParams rxLabelParam = (RelativeLayout.LayoutParams) mRxLabel.getLayoutParams();

		// Clearing every RIGHT_OF rule first lets the order switch both ways without old rules
		// forming conflicting chains.
		txArrowParam.removeRule(RelativeLayout.RIGHT_OF);
		txLabelParam.removeRule(RelativeLayout.RIGHT_OF);
		rxArrowParam.removeRule(RelativeLayout.RIGHT_OF);
		rxLabelParam.removeRule(RelativeLayout.RIGHT_OF);

		// Mode 0 chains tx arrow, tx label, rx arrow, rx label; mode 1 chains rx arrow, rx label,
		// tx arrow, tx label; any other value leaves all four with no RIGHT_OF rule.
		if (positionMode == 0) {
			// tx first, then rx
			txLabelParam.addRule(RelativeLayout.RIGHT_OF, R.id.panel_tx_arrow);
			rxArrowParam.addRule(RelativeLayout.RIGHT_OF, R.id.panel_tx_label);
			rxLabelParam.addRule(RelativeLayout.RIGHT_OF, R.id.panel_rx_arrow);
		} else if (positionMode == 1) {
			// rx first, then tx
			txArrowParam.addRule(RelativeLayout.RIGHT_OF, R.id.panel_rx_label);
			txLabelParam.addRule(RelativeLayout.RIGHT_OF, R.id.panel_tx_arrow);
			rxLabelParam.addRule(RelativeLayout.RIGHT_OF, R.id.panel_rx_arrow);
		}
	}

	@Override
	public void setRadioTech(String techName) {
		if (!mRadioTechLabel.getText().toString().equals(techName))
			mRadioTechLabel.setText(techName);
	}

	@Override
	public void setRadioTechVisibility(boolean visibility) {
		boolean isVisible = (mRadioTechLabel.getVisibility() == View.VISIBLE);
		if (visibility != isVisible) {
			mRadioTechLabel.setVisibility(visibility ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setTrafficBarsVisibility(boolean visibility) {
		boolean isVisible = (mBars.getVisibility() == View.VISIBLE);
		if (visibility != isVisible) {
			mBars.setVisibility(visibility ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void addTraffic(long tx, long rx) {
		if (mBars.getVisibility() == View.VISIBLE) {
			mBars.addTraffic(tx, rx);
		}
	}

	@Override
	public void setMonitorFilter(int monitorFilter) {
		mBars.setMonitorFilter(monitorFilter);
	}

	@Override
	public void setNumTrafficBars(int num) throws UnsupportedOperationException {
		mBars.setNumTrafficBars(num);
	}

	@Override
	public void setBackgroundColor(int color) {
		Context context = mContainer.getContext();
		// The theme preference overrides the argument: 0 and 1 pick the fixed light or dark colour
		// from ConfigController, and any other value keeps the passed colour.
		int theme = (Integer) ConfigController.getPreference(context, ConfigController.SP_KEY_FLOATING_PANEL_THEME);
		if (theme == 0) {
			color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_LIGHT_BACKGROUND_COLOR);
		} else if (theme == 1) {
			color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_DARK_BACKGROUND_COLOR);
		}
		mContainer.setBackgroundColor(color);
	}

	@Override
	public void setForegroundColor(int color) {
		Context context = mRadioTechLabel.getContext();
		// Same theme override as the background, applied to all three text labels.
		int theme = (Integer) ConfigController.getPreference(context, ConfigController.SP_KEY_FLOATING_PANEL_THEME);
		if (theme == 0) {
			color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_LIGHT_FOREGROUND_COLOR);
		} else if (theme == 1) {
			color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_DARK_FOREGROUND_COLOR);
		}
		mRadioTechLabel.setTextColor(color);
		mTxLabel.setTextColor(color);
		mRxLabel.setTextColor(color);
	}

	@Override
	public void setTxColor(int color) {
		int theme = (Integer) ConfigController.getPreference(mTxArrow.getContext(), ConfigController.SP_KEY_FLOATING_PANEL_THEME);
		if (theme == 0) {
			color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_LIGHT_TX_COLOR);
		} else if (theme == 1) {
			color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_DARK_TX_COLOR);
		}
		final int fColor = color;
		// Posting to the view's queue defers reading the label height until after pending layout,
		// so the arrow is not sized from a height that is still zero.
		mTxArrow.post(new Runnable() {
			@Override
			public void run() {
				int height = mTxLabel.getHeight() - mTxArrow.getPaddingTop() - mTxArrow.getPaddingBottom();
				// The width is three quarters of the height with integer division first: a height
				// of 30 gives 30 / 4 = 7, then 7 * 3 = 21.
				int width = height / 4 * 3;
				mTxArrow.setImageDrawable(createArrowDrawable(width, height, fColor, 0));
			}
		});
		// The colour is also stored in Panel, where resizeTxArrow later reads it back, so arrow
		// and bars stay the same colour.
		mBars.setTxBarColor(color);
	}

	@Override
	public void setRxColor(int color) {
		int theme = (Integer) ConfigController.getPreference(mRxArrow.getContext(), ConfigController.SP_KEY_FLOATING_PANEL_THEME);
		if (theme == 0) {
			color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_LIGHT_RX_COLOR);
		} else if (theme == 1) {
			color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_DARK_RX_COLOR);
		}
		final int fColor = color;
		mRxArrow.post(new Runnable() {
			@Override
			public void run() {
				int height = mRxLabel.getHeight() - mRxArrow.getPaddingTop() - mRxArrow.getPaddingBottom();
				int width = height / 4 * 3;
				mRxArrow.setImageDrawable(createArrowDrawable(width, height, fColor, 180));
			}
		});
		mBars.setRxBarColor(color);
	}

	@Override
	public void setFontFamily(String fontFamily) {
		Typeface typeface = Typeface.create(fontFamily, Typeface.NORMAL);
		mRadioTechLabel.setTypeface(typeface);
		mTxLabel.setTypeface(typeface);
		mRxLabel.setTypeface(typeface);
	}

	@Override
	public void setTextSize(int textSize) {
		// Sizes are in points; a new size changes the label height, which the icons and arrows are
		// derived from, so they are resized afterwards.
		mRadioTechLabel.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
		mTxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
		mRxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
		resizeImages();
	}

	private void resizeImages() {
		// Each called method posts its own runnable as well, so the measurements are taken on a
		// later turn of the message queue, after the new text size has been laid out.
		mNetworkAccessors[0].post(new Runnable() {
			@Override
			public void run() {
				resizeNetworkAccessorIcons();
				resizeTxArrow();
				resizeRxArrow();
			}
		});
	}

	private void resizeNetworkAccessorIcons() {
		mNetworkAccessors[0].post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams params = mNetworkAccessors[0].getLayoutParams();
				// The icons are square, sized to the tx label height minus the first switcher's
				// vertical padding; that one params object from slot 0 is then assigned to all
				// three switchers.
				params.width = params.height = mTxLabel.getHeight() - mNetworkAccessors[0].getPaddingTop()
						- mNetworkAccessors[0].getPaddingBottom();
				for (int i = 0, len = mNetworkAccessors.length; i < len; i++) {
					mNetworkAccessors[i].setLayoutParams(params);
				}
			}
		});
	}

	private void resizeTxArrow() {
		mTxArrow.post(new Runnable() {
			@Override
			public void run() {
				int height = mTxLabel.getHeight() - mTxArrow.getPaddingTop() - mTxArrow.getPaddingBottom();
				int width = height / 4 * 3;
				// The colour comes from Panel, so it matches the last value chosen by setTxColor
				// after the theme override.
				mTxArrow.setImageDrawable(createArrowDrawable(width, height, mBars.getTxBarColor(), 0));
			}
		});
	}

	private void resizeRxArrow() {
		mRxArrow.post(new Runnable() {
			@Override
			public void run() {
				int height = mRxLabel.getHeight() - mRxArrow.getPaddingTop() - mRxArrow.getPaddingBottom();
				int width = height / 4 * 3;
				mRxArrow.setImageDrawable(createArrowDrawable(width, height, mBars.getRxBarColor(), 180));
			}
		});
	}

	@Override
	public void onPositionModeChanged(int positionMode) {
	}

	@Override
	public void onNetworkAccessorChanged(ArrayList<String> names) {
		int maxIcons = mNetworkAccessors.length;
		// A null list is treated as empty, which hides every slot.
		int numIcons = (names != null) ? names.size() : 0;
		for (int i = 0; i < maxIcons; i++) {
			ViewSwitcher iconView = mNetworkAccessors[i];
			if (i < numIcons) {
				// When no icon is found the slot is left as it was, still showing its previous
				// icon.
				Drawable icon = IconCache.getIcon(iconView.getContext(), names.get(i));
				if (icon != null) {
					((ImageView) iconView.getNextView()).setImageDrawable(icon);
					if (iconView.getVisibility() != View.VISIBLE) {
						iconView.setVisibility(View.VISIBLE);
					}
					// Loading the icon into the hidden child and calling showNext swaps the
					// switcher's two children, so the new icon replaces the old one in a single
					// step.
					iconView.showNext();
				}
			} else {
				// Unused slots are hidden and both children cleared, so no drawables from an
				// earlier list remain in them.
				iconView.setVisibility(View.GONE);
				((ImageView) iconView.getNextView()).setImageDrawable(null);
				((ImageView) iconView.getCurrentView()).setImageDrawable(null);
			}
		}

		// Icons that were just shown need the label-based size; resizeNetworkAccessorIcons posts
		// once more itself.
		mNetworkAccessors[0].post(new Runnable() {
			@Override
			public void run() {
				resizeNetworkAccessorIcons();
			}
		});
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.panel_style_name_histogram);
	}

	@Override
	public int getDemoDrawableId() {
		return R.drawable.panel_style_histogram;
	}

	/**
	 * Draws one bar per stored sample, newest at the right edge; the number of bars kept is
	 * mNumBars scaled by this view's width relative to the container's.
	 */
	public static class Panel extends View {
		private View mContainer;
		// 0: tx + rx, 1: tx only, 2: rx only
		private int mFilterMode = MONITOR_FILTER_MODE_NONE;
		private Paint mTxPaint = new Paint();
		private Paint mRxPaint = new Paint();
		private ArrayList<Long> mTx;
		private ArrayList<Long> mRx;
		/**
		 * Largest value under the current filter across the stored samples and the latest one;
		 * onDraw uses it as full height.
		 */
		private long mMaxSum;
		private int mNumBars;
		private int mTxColor;
		private int mRxColor;

		public Panel(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void setContainer(View container) {
			mContainer = container;
		}

		public void setTxBarColor(int txColor) {
			mTxPaint.setColor(txColor);
			mTxColor = txColor;
		}

		public void setRxBarColor(int rxColor) {
			mRxPaint.setColor(rxColor);
			mRxColor = rxColor;
		}

		public int getTxBarColor() {
			return mTxColor;
		}

		public int getRxBarColor() {
			return mRxColor;
		}

		@SuppressLint("NewApi")
		public void setMonitorFilter(int monitorFilter) {
			mFilterMode = monitorFilter;
			// Rescales over the stored samples only; the 0 and 0 passed in add no value beyond
			// them when the samples are non-negative.
			mMaxSum = findMaxSum(0, 0);
			// From API 16, postInvalidateOnAnimation aligns the redraw with the next display
			// frame.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				postInvalidateOnAnimation();
			} else {
				postInvalidate();
			}
		}

		/**
		 * Here the lists are only grown, by copying into larger ones in the same order; a smaller
		 * count takes effect through the trimming in addTraffic.
		 */
		public void setNumTrafficBars(int num) {
			mNumBars = num;
			if (mTx == null) {
				mTx = new ArrayList<Long>(num);
				mRx = new ArrayList<Long>(num);
			} else if (num > mTx.size()) {
				ArrayList<Long> tmpTx = mTx;
				mTx = new ArrayList<Long>(num);
				mTx.addAll(tmpTx);

				ArrayList<Long> tmpRx = mRx;
				mRx = new ArrayList<Long>(num);
				mRx.addAll(tmpRx);
			}
		}

		/**
		 * True while every stored sample and the last one were zero, which lets addTraffic skip
		 * the scan and the redraw.
		 */
		private boolean mWasNoBar = false;

		@SuppressLint("NewApi")
		public void addTraffic(long tx, long rx) {
			if (mContainer == null || mTx == null || mRx == null) {
				return;
			}

			// Example: mNumBars 20, this view 150 px wide and the container 200 px gives a scale
			// of 0.75, so 15 bars.
			float scale = (float) getWidth() / mContainer.getWidth();
			int numBars = (int) (mNumBars * scale);

			// The scan runs only when the chart was not already all zero, and it checks the
			// samples before trimming and before the new one is added.
			boolean allZeroBars = mWasNoBar;
			if (!mWasNoBar) {
				allZeroBars = true;
				for (int i = 0, len = mTx.size(); i < len; i++) {
					if (mTx.get(i) != 0 || mRx.get(i) != 0) {
						allZeroBars = false;
					}
				}
			}

			// At most numBars + 1 samples stay before the add, so with 15 bars the list holds up
			// to 17 and onDraw places the extra ones at or past the left edge.
			while (mTx.size() > numBars + 1) {
				mTx.remove(0);
				mRx.remove(0);
			}

			// The maximum is taken before the add, with the new sample passed in, so it covers the
			// trimmed window plus the new value.
			mMaxSum = findMaxSum(tx, rx);
			mTx.add(tx);
			mRx.add(rx);

			// Once the stored window and the new sample are all zero, redraws stop until a
			// non-zero sample arrives; the chart keeps the all-zero picture already drawn.
			mWasNoBar = (allZeroBars && tx == 0 && rx == 0);
			// The redraw is also skipped while the container is fully transparent.
			boolean needInvalidate = !mWasNoBar && (mContainer.getAlpha() > 0);
			if (needInvalidate) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					postInvalidateOnAnimation();
				} else {
					postInvalidate();
				}
			}
		}

		/**
		 * Returns the largest per-bar value for the filter: tx + rx for NONE, rx for DOWNLOAD, tx
		 * for UPLOAD, and 0 for any other mode. Samples (3,5) and (10,1) plus a new (2,2) give 11,
		 * 5 and 10.
		 */
		private long findMaxSum(long tx, long rx) {
			int filterMode = mFilterMode;
			int numBars = mTx.size();
			if (filterMode == MONITOR_FILTER_MODE_NONE) {
				long maxSum = tx + rx;
				for (int i = 0; i < numBars; i++) {
					maxSum = Math.max(maxSum, mTx.get(i) + mRx.get(i));
				}
				return maxSum;
			} else if (filterMode == MONITOR_FILTER_MODE_DOWNLOAD) {
				long maxSum = rx;
				for (int i = 0; i < numBars; i++) {
					maxSum = Math.max(maxSum, mRx.get(i));
				}
				return maxSum;
			} else if (filterMode == MONITOR_FILTER_MODE_UPLOAD) {
				long maxSum = tx;
				for (int i = 0; i < numBars; i++) {
					maxSum = Math.max(maxSum, mTx.get(i));
				}
				return maxSum;
			}
			return 0;
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// With no bar count set, barWidth would divide by zero.
			if (mNumBars == 0) {
				return;
			}

			int panelWidth = mContainer.getWidth();
			int drawingWidth = getWidth();
			int drawingHeight = getHeight();
			// The bar width comes from the container width, not this view's, so bars keep the same
			// pixel width; a 200 px container with 20 bars gives 10 px each.
			int barWidth = panelWidth / mNumBars;
			long maxSum = mMaxSum;
			int last = mTx.size() - 1;
			int filterMode = mFilterMode;

			for (int i = last; i >= 0; i--) {
				// Each value is scaled against maxSum: with a maximum of 11 and a height of 44, a
				// tx of 3 becomes 12 px.
				int packetSizeInHeightTx = (int) (mTx.get(i) / (float) maxSum * drawingHeight);
				int packetSizeInHeightRx = (int) (mRx.get(i) / (float) maxSum * drawingHeight);
				// The newest sample takes the rightmost slot: width 150 and barWidth 10 give xLeft
				// 140 and xRight 149, leaving a one-pixel gap; each older sample moves one slot
				// left.
				int xLeft = drawingWidth - (last - i + 1) * barWidth;
				int xRight = xLeft + barWidth - 1;
				if (filterMode == MONITOR_FILTER_MODE_NONE) {
					// In combined mode rx rises from the bottom and tx is stacked on top of it, so
					// a bar's full height is tx + rx, which is why findMaxSum uses the sum.
					int rxBottom = drawingHeight - packetSizeInHeightRx;
					canvas.drawRect(xLeft, rxBottom, xRight, drawingHeight, mRxPaint);
					canvas.drawRect(xLeft, rxBottom - packetSizeInHeightTx, xRight, rxBottom, mTxPaint);
				} else if (filterMode == MONITOR_FILTER_MODE_DOWNLOAD) {
					canvas.drawRect(xLeft, drawingHeight - packetSizeInHeightRx, xRight, drawingHeight, mRxPaint);
				} else if (filterMode == MONITOR_FILTER_MODE_UPLOAD) {
					canvas.drawRect(xLeft, drawingHeight - packetSizeInHeightTx, xRight, drawingHeight, mTxPaint);
				}
			}
		}
	}
}
