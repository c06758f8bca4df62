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

public class OverlayAreaChartPanel extends AbstractClient {

	private View mWindow, mContainer;
	private TextView mTxLabel, mRxLabel, mRadioTechLabel;
	private Panel mBars;
	private ImageView mTxArrow, mRxArrow;
	private ViewSwitcher mNetworkAccessors[] = new ViewSwitcher[3];

	public OverlayAreaChartPanel() {
	}

	public OverlayAreaChartPanel(LayoutInflater inflater) {
		super(inflater);
		mWindow = inflater.inflate(R.layout.panel_style_overlay_area_chart, null);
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
		mBars.setContainer(mContainer);
	}

	/**
	 * Provides the window of the panel.
	 */
	@Override
	public View getWindow() {
		return mWindow;
	}

	@Override
	public View getContainer() {
		return mContainer;
	}

	/**
	 * Sets the text label for the tx section.
	 * 
	 * @param text
	 * The new text to put into the tx label.
	 */
	@Override
	public void setTxLabel(String text) {
		// Skips setText when the text is unchanged, avoiding a text reset and relayout on every
		// update.
		if (!mTxLabel.getText().toString().equals(text)) {
			mTxLabel.setText(text);
		}
	}

	/**
	 * Sets the text label for the rx section.
	 * 
	 * @param text
	 * The new text to put into the rx label.
	 */
	@Override
	public void setRxLabel(String text) {
		if (!mRxLabel.getText().toString().equals(text)) {
			mRxLabel.setText(text);
		}
	}

	/**
	 * Sets the visibility of the tx label.
	 * @param visible If true, tx label is visible to the user.
	 */
	@Override
	public void setTxLabelVisibility(boolean visible) {
		// The arrow is shown and hidden with its label; on show it is redrawn so its size follows
		// the label's current height.
		if (visible != (mTxLabel.getVisibility() == View.VISIBLE)) {
			mTxLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
			mTxArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (visible) {
				resizeTxArrow();
			}
		}
	}

	/**
	 * Sets the visibility of the rx label.
	 * @param visible If true, rx label is visible to the user.
	 */
	@Override
	public void setRxLabelVisibility(boolean visible) {
		if (visible != (mRxLabel.getVisibility() == View.VISIBLE)) {
			mRxLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
			mRxArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (visible) {
				resizeRxArrow();
			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void setTxRxLabelPositionMode(int positionMode) {
		// removeRule needs API 17; older devices keep the rules from the layout file.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return;
		}
		RelativeLayout.LayoutParams paramsTxArrow = (RelativeLayout.LayoutParams) mTxArrow.getLayoutParams();
		RelativeLayout.LayoutParams paramsRxArrow = (RelativeLayout.LayoutParams) mRxArrow.getLayoutParams();
		RelativeLayout.LayoutParams paramsTxLabel = (RelativeLayout.LayoutParams) mTxLabel.getLayoutParams();
		RelativeLayout.LayoutParams paramsRxLabel = (RelativeLayout.LayoutParams) mRxLabel.getLayoutParams();

		// All RIGHT_OF rules are cleared first so modes don't stack; any mode other than 0 or 1
		// leaves the four views without one.
		paramsTxArrow.removeRule(RelativeLayout.RIGHT_OF);
		paramsTxLabel.removeRule(RelativeLayout.RIGHT_OF);
		paramsRxArrow.removeRule(RelativeLayout.RIGHT_OF);
		paramsRxLabel.removeRule(RelativeLayout.RIGHT_OF);

		// Mode 0 orders tx arrow, tx label, rx arrow, rx label from left to right; mode 1 puts the
		// rx pair first.
		if (positionMode == 0) {
			paramsTxLabel.addRule(RelativeLayout.RIGHT_OF, R.id.panel_tx_arrow);
			paramsRxArrow.addRule(RelativeLayout.RIGHT_OF, R.id.panel_tx_label);
			paramsRxLabel.addRule(RelativeLayout.RIGHT_OF, R.id.panel_rx_arrow);
		} else if (positionMode == 1) {
			paramsTxArrow.addRule(RelativeLayout.RIGHT_OF, R.id.panel_rx_label);
			paramsTxLabel.addRule(RelativeLayout.RIGHT_OF, R.id.panel_tx_arrow);
			paramsRxLabel.addRule(RelativeLayout.RIGHT_OF, R.id.panel_rx_arrow);
		}
	}

	/**
	 * Sets the visibility of the radio technology label.
	 * @param visible If true, the radio technology label is visible to the user.
	 */
	@Override
	public void setRadioTechVisibility(boolean visible) {
		if ((mRadioTechLabel.getVisibility() == View.VISIBLE) != visible) {
			mRadioTechLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Sets the text label for the radio technology section at the top of the panel.
	 * @param text The new text to put into the radio technology label.
	 */
	@Override
	public void setRadioTech(String text) {
		if (!mRadioTechLabel.getText().toString().equals(text)) {
			mRadioTechLabel.setText(text);
		}
	}

	/**
	 * Sets the visibility of the traffic bars.
	 * @param visible If true, traffic bars is visible to the user.
	 */
	@Override
	public void setTrafficBarsVisibility(boolean visible) {
		if ((mBars.getVisibility() == View.VISIBLE) != visible) {
			mBars.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Sets the transmit/receive speed.
	 * @param tx Transmit speed.
	 * @param rx Receive speed.
	 */
	@Override
	public void addTraffic(long tx, long rx) {
		// While the bars are hidden, samples are not recorded, so the history pauses.
		if (mBars.getVisibility() == View.VISIBLE) {
			mBars.addTraffic(tx, rx);
		}
	}

	/**
	 * Sets the bar traffic filter.
	 * @param filter The filter mode.
	 */
	@Override
	public void setMonitorFilter(int filter) {
		mBars.setMonitorFilter(filter);
	}

	/**
	 * Sets the number of bars shown in the view.
	 * @param numBars The number of bars.
	 */
	@Override
	public void setNumTrafficBars(int numBars) 
			throws UnsupportedOperationException {
		mBars.setNumTrafficBars(numBars);
	}

	/**
	 * Sets the background color of the window.
	 * @param color The new color, specified in {@link Color}.
	 */
	@Override
	public void setBackgroundColor(int color) {
		// Themes 0 and 1 replace the caller's colour; any other value keeps it. The preference
		// must hold an Integer for the cast.
		int theme = (Integer) ConfigController.getPreference(mContainer.getContext(), ConfigController.SP_KEY_FLOATING_PANEL_THEME);
		if (theme == 0) {
			color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_LIGHT_BACKGROUND_COLOR);
		} else if (theme == 1) {
			color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_DARK_BACKGROUND_COLOR);
		}
		mContainer.setBackgroundColor(color);
	}

	/**
	 * Sets the forground color of the labels (excluding the tx and rx bars).
	 * @param color The new color, specified in android.graphics.Color.
	 */
	@Override
	public void setForegroundColor(int color) {
		int theme = (Integer) ConfigController.getPreference(mRadioTechLabel.getContext(), ConfigController.SP_KEY_FLOATING_PANEL_THEME);
		if (theme == 0) {
			color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_LIGHT_FOREGROUND_COLOR);
		} else if (theme == 1) {
			color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_DARK_FOREGROUND_COLOR);
		}
		mRadioTechLabel.setTextColor(color);
		mTxLabel.setTextColor(color);
		mRxLabel.setTextColor(color);
	}

	/**
	 * Sets the tx color. Affects the arrow and the bar fill.
	 * @param color New color, specified in android.graphics.Color.
	 */
	@Override
	public void setTxColor(int color) {
		int theme = (Integer) ConfigController.getPreference(mTxArrow.getContext(), ConfigController.SP_KEY_FLOATING_PANEL_THEME);
		if (theme == 0) {
			color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_LIGHT_TX_COLOR);
		} else if (theme == 1) {
			color = Color.parseColor(ConfigController.FLOATING_PANEL_THEME_DARK_TX_COLOR);
		}
		final int fColor = color;

		// Posted so the label height is read after layout; before that it may still be 0.
		mTxArrow.post(new Runnable() {
			@Override
			public void run() {
				int arrowHeight = mTxLabel.getHeight() - mTxArrow.getPaddingTop() - mTxArrow.getPaddingBottom();
				// Integer division first: a height of 26 gives 3 * 6 = 18.
				int arrowWidth = 3 * (arrowHeight / 4);
				mTxArrow.setImageDrawable(createArrowDrawable(arrowWidth, arrowHeight, fColor, 0));
			}
		});
		mBars.setTxBarColor(color);
	}

	/**
	 * Sets the rx color. Affects the arrow and the bar fill.
	 * @param color New color, specified in android.graphics.Color.
	 */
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
				int arrowHeight = mRxLabel.getHeight() - mRxArrow.getPaddingTop() - mRxArrow.getPaddingBottom();
				int arrowWidth = 3 * (arrowHeight / 4);
				mRxArrow.setImageDrawable(createArrowDrawable(arrowWidth, arrowHeight, fColor, 180));
			}
		});
		mBars.setRxBarColor(color);
	}

	/**
	 * Sets the font family.
	 * @param fontFamily The desired font family, as accepted by Typeface.
	 */
	@Override
	public void setFontFamily(String fontFamily) {
		Typeface tf = Typeface.create(fontFamily, Typeface.NORMAL);
		mRadioTechLabel.setTypeface(tf);
		mTxLabel.setTypeface(tf);
		mRxLabel.setTypeface(tf);
	}

	/**
	 * Sets the text size in points.
	 * @param textSize The desired text size in points.
	 */
	@Override
	public void setTextSize(int textSize) {
		// Points, not sp, so the size does not follow the system font scale.
		mRadioTechLabel.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
		mTxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
		mRxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
		resizeImages();
	}

	/**
	 * Resizes the images to fit the new text size.
	 */
	private void resizeImages() {
		// Posted so the sizes use the label height after the new text size is laid out.
		mNetworkAccessors[0].post(new Runnable() {
			@Override
			public void run() {
				resizeNetworkAccessorIcons();
				resizeTxArrow();
				resizeRxArrow();
			}
		});
	}

	/**
	 * Resize the icons for the network accessor.
	 */
	private void resizeNetworkAccessorIcons() {
		mNetworkAccessors[0].post(new Runnable() {
			@Override
			public void run() {
				// One LayoutParams object, taken from the first switcher, is shared by all three,
				// making each icon a square as tall as the tx label minus that switcher's padding.
				ViewGroup.LayoutParams lpNetworkAccessor = mNetworkAccessors[0].getLayoutParams();
				lpNetworkAccessor.height = lpNetworkAccessor.width = 
						mTxLabel.getHeight() - mNetworkAccessors[0].getPaddingTop() - mNetworkAccessors[0].getPaddingBottom();
				for (ViewSwitcher accessor : mNetworkAccessors) {
					accessor.setLayoutParams(lpNetworkAccessor);
				}
			}
		});
	}

	/**
	 * Resize the tx arrow.
	 */
	private void resizeTxArrow() {
		mTxArrow.post(new Runnable() {
			@Override
			public void run() {
				int arrowHeight = mTxLabel.getHeight() - mTxArrow.getPaddingTop() - mTxArrow.getPaddingBottom();
				int arrowWidth = 3 * (arrowHeight / 4);
				mTxArrow.setImageDrawable(createArrowDrawable(arrowWidth, arrowHeight, mBars.getTxBarColor(), 0));
			}
		});
	}

	/**
	 * Resize the rx arrow.
	 */
	private void resizeRxArrow() {
		mRxArrow.post(new Runnable() {
			@Override
			public void run() {
				int arrowHeight = mRxLabel.getHeight() - mRxArrow.getPaddingTop() - mRxArrow.getPaddingBottom();
				int arrowWidth = 3 * (arrowHeight / 4);
				mRxArrow.setImageDrawable(createArrowDrawable(arrowWidth, arrowHeight, mBars.getRxBarColor(), 180));
			}
		});
	}

	@Override
	public void onPositionModeChanged(int newMode) {
	}

	/**
	 * Called when the network accessor changes.
	 * @param accessors A list of the new network accessors.
	 */
	@Override
	public void onNetworkAccessorChanged(ArrayList<String> accessors) {
		final int maxAccessors = mNetworkAccessors.length;
		// A null list hides every slot. Entries beyond the three slots are ignored.
		final int newNumAccessors = accessors != null ? accessors.size() : 0;

		for (int i = 0; i < maxAccessors; i++) {
			ViewSwitcher accessor = mNetworkAccessors[i];

			// Hide the image in this accessor if there is no more image to fill in.
			if (i >= newNumAccessors) {
				accessor.setVisibility(View.GONE);
				((ImageView) accessor.getNextView()).setImageDrawable(null);
				((ImageView) accessor.getCurrentView()).setImageDrawable(null);
				continue;
			}

			String packageName = accessors.get(i);
			Drawable d = IconCache.getIcon(accessor.getContext(), packageName);

			// A package with no cached icon leaves this slot showing what it had before.
			if (d == null) {
				continue;
			} else {
				((ImageView)accessor.getNextView()).setImageDrawable(d);
				if (accessor.getVisibility() != View.VISIBLE) {
					accessor.setVisibility(View.VISIBLE);
				}
				accessor.showNext();
			}
		}

		mNetworkAccessors[0].post(new Runnable() {
			@Override
			public void run() {
				resizeNetworkAccessorIcons();
			}
		});
	}

	/**
	 * An internal view that draws the traffic history as an area chart.
	 * The points are packed from the right side of the container to the left.
	 */
	public static class Panel extends View {

		private View mContainer;
		private ArrayList<Long> mTx, mRx;
		private long mMax;
		private int mNumBars, mFilterMode = MONITOR_FILTER_MODE_NONE, 
				mTxColor, mRxColor;
		private Paint mTxPaint = new Paint(Paint.ANTI_ALIAS_FLAG), 
				mRxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Path mTxPath = new Path(), mRxPath = new Path();
		private boolean mWasNoBar = false;

		public Panel(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void setContainer(View container) {
			mContainer = container;
		}

		/**
		 * Sets the color of the tx bar.
		 * @param color The new color.
		 */
		public void setTxBarColor(int color) {
			mTxPaint.setColor(color);
			mTxColor = color;
		}

		/**
		 * Sets the color of the rx bar.
		 * @param color The new color.
		 */
		public void setRxBarColor(int color) {
			mRxPaint.setColor(color);
			mRxColor = color;
		}

		public int getTxBarColor() {
			return mTxColor;
		}

		public int getRxBarColor() {
			return mRxColor;
		}

		/**
		 * Sets the traffic filter for the display.
		 */
		@SuppressLint("NewApi")
		public void setMonitorFilter(int filter) {
			mFilterMode = filter;

			// Recalculate max
			mMax = findMax(0L, 0L);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				postInvalidateOnAnimation();
			} else {
				postInvalidate();
			}
		}

		/**
		 * Sets the number of traffic bars to display.
		 * @param num The number of traffic bars to display.
		 */
		public void setNumTrafficBars(int num) {
			mNumBars = num;
			if (mTx == null) {
				// First time. Do it now.
				mTx = new ArrayList<Long>(num);
				mRx = new ArrayList<Long>(num);
			} else if (num > mTx.size()) {
				ArrayList<Long> tx = mTx;
				mTx = new ArrayList<Long>(num);
				mTx.addAll(tx);
				ArrayList<Long> rx = mRx;
				mRx = new ArrayList<Long>(num);
				mRx.addAll(rx);
			}
		}

		/**
		 * Adds the new tx records.
		 * @param tx Transmit speed.
		 * @param rx Receive speed.
		 */
		@SuppressLint("NewApi")
		public void addTraffic(long tx, long rx) {
			// Samples are dropped until both setContainer and setNumTrafficBars have run.
			if (mContainer == null || mTx == null || mRx == null) {
				return;
			}

			// Number of bars that can fit into the view.
			int barsToDisplay = (int) ((getWidth() / ((float) mContainer.getWidth())) * mNumBars);
			boolean shouldInvalidate = false;

			// Check whether all recorded values are zero
			boolean wasNoBar = true;
			// The scan is skipped while the last call already found everything zero, since only
			// trims and zero samples happened since then.
			if (!mWasNoBar) {
				int size = mTx.size();
				for (int i = 0; i < size; i++) {
					if (mTx.get(i) != 0L || mRx.get(i) != 0L) {
						wasNoBar = false;
						break;
					}
				}
			}
			// Remove elements that we don't need anymore
			while (mTx.size() > barsToDisplay + 1) {
				mTx.remove(0);
				mRx.remove(0);
			}

			// Update max
			mMax = findMax(tx, rx);
			mTx.add(tx);
			mRx.add(rx);

			if (wasNoBar && tx == 0 && rx == 0) {
				mWasNoBar = true;
			} else {
				mWasNoBar = false;
			}

			// Redraws stop while history and the new sample are all zero, as the chart would look
			// the same, and while the container is fully transparent.
			shouldInvalidate = !mWasNoBar && mContainer.getAlpha() > 0;

			if (shouldInvalidate) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					postInvalidateOnAnimation();
				} else {
					postInvalidate();
				}
			}
		}

		/**
		 * Mode 0 takes the larger of tx and rx, mode 1 only tx and mode 2 only rx; any other mode
		 * yields 0.
		 */
		private long findMax(long tx, long rx) {
			long max = 0;
			final int fMode = mFilterMode;
			// Default
			final int size = mTx.size();
			if (fMode == MONITOR_FILTER_MODE_NONE) {
				max = Math.max(tx, rx);
				for (int i = 0; i < size; i++) {
					max = Math.max(max, Math.max(mTx.get(i), mRx.get(i)));
				}
			} else if (fMode == MONITOR_FILTER_MODE_DOWNLOAD) {
				max = rx;
				for (int i = 0; i < size; i++) {
					max = Math.max(max, mRx.get(i));
				}
			} else if (fMode == MONITOR_FILTER_MODE_UPLOAD) {
				max = tx;
				for (int i = 0; i < size; i++) {
					max = Math.max(max, mTx.get(i));
				}
			}
			return max;
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Guards the division for barSpacing below. With no samples yet there is nothing to
			// draw.
			if (mNumBars == 0 || mTx.isEmpty()) {
				return;
			}

			int containerWidth = mContainer.getWidth();
			int viewWidth = getWidth();
			int viewHeight = getHeight();
			// Integer division: a container of 300 px with 40 bars gives 7 px per step.
			int barSpacing = containerWidth / mNumBars;
			long max = mMax;
			int lastIndex;
			int size = mTx.size();
			int x = 0, y = 0;
			if (mFilterMode == MONITOR_FILTER_MODE_NONE) {
				mTxPath.reset();
				mRxPath.reset();
				lastIndex = size - 1;
				for (int index = lastIndex; index >= 0; index--) {
					// The newest sample sits at the right edge and each older one is barSpacing
					// further left. With width 240 and spacing 7, the third-newest sample is at x
					// = 226.
					x = viewWidth - (size - 1 - index) * barSpacing;
					// Heights scale against mMax, so the largest stored value reaches the top. For
					// example, max 1000, value 250 and height 40 give y = 40 - 10 = 30. When max
					// is 0, the float division gives NaN, which casts to 0, so an all-zero history
					// lies on the bottom edge.
					y = viewHeight - (int) ((((float) mRx.get(index)) / max) * viewHeight);
					if (index == lastIndex) {
						mRxPath.moveTo(x, y);
					} else {
						mRxPath.lineTo(x, y);
					}
				}
				// Drops to the bottom under the oldest point, then runs to the bottom-right
				// corner; the fill closes the shape back to the newest point.
				mRxPath.lineTo(x, viewHeight);
				mRxPath.lineTo(viewWidth, viewHeight);

				for (int index = lastIndex; index >= 0; index--) {
					x = viewWidth - (size - 1 - index) * barSpacing;
					y = viewHeight - (int) ((((float) mTx.get(index)) / max) * viewHeight);
					if (index == lastIndex) {
						mTxPath.moveTo(x, y);
					} else {
						mTxPath.lineTo(x, y);
					}
				}
				mTxPath.lineTo(x, viewHeight);
				mTxPath.lineTo(viewWidth, viewHeight);

				canvas.save();
				// Rx is painted only outside the tx area, so where the two overlap the tx colour
				// shows instead of a blend.
				canvas.clipPath(mTxPath, Region.Op.DIFFERENCE);
				canvas.drawPath(mRxPath, mRxPaint);
				canvas.restore();
				canvas.drawPath(mTxPath, mTxPaint);
			} else {
				Path path = mFilterMode == MONITOR_FILTER_MODE_DOWNLOAD ? mRxPath : mTxPath;
				Paint paint = mFilterMode == MONITOR_FILTER_MODE_DOWNLOAD ? mRxPaint : mTxPaint;
				ArrayList<Long> data = mFilterMode == MONITOR_FILTER_MODE_DOWNLOAD ? mRx : mTx;
				path.reset();
				
				lastIndex = size - 1;
				for (int index = lastIndex; index >= 0; index--) {
					x = viewWidth - (size - 1 - index) * barSpacing;
					y = viewHeight - (int) ((((float)data.get(index)) / max) * viewHeight);
					if (index == lastIndex) {
						path.moveTo(x, y);
					} else {
						path.lineTo(x, y);
					}
				}
				path.lineTo(x, viewHeight);
				path.lineTo(viewWidth, viewHeight);
				canvas.drawPath(path, paint);
			}
		}
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.panel_style_name_overlay_area_chart);
	}

	@Override
	public int getDemoDrawableId() {
		return R.drawable.panel_style_overlay_area_chart;
	}

}
