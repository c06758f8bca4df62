/*
 * Shows live traffic state in an ongoing notification whose look comes from cached fields. Setters
 * store labels, colours, radio tech text and network accessor package names, and raise
 * mDataChanged when something visible changed. addTraffic is the only caller of
 * updateNotification, so nothing is posted until traffic arrives after a change. Each rebuild then
 * posts under one fixed id. The notification theme preference can override caller colours, and
 * colour changes recycle the cached arrow bitmaps, which the next rebuild recreates.
 */
package com.bririlia.networktrafficmonitor2pro.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.bririlia.networktrafficmonitor2pro.R;
import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;
import com.bririlia.networktrafficmonitor2pro.settings.SettingsActivity;

import java.util.ArrayList;

public class NotificationClient extends AbstractClient {

    /**
     * Used as both the id and the user-visible name of the channel on Android O and later, and set
     * on every builder there.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "notification client channel";

    private Context mContext;
    private NotificationManager mNM;
    private PendingIntent mLaunchIntent;
    /**
     * 0 puts the tx label and arrow in the left panel and rx in the right one; any other value
     * swaps them.
     */
    private int mTxRxLabelPositionMode;
    private String mTxLabel;
    private String mRxLabel;
    private int mBackgroundColor;
    private int mForegroundColor;
    private int mTxColor;
    private int mRxColor;
    /**
     * Cached between rebuilds; set to null by setTxColor or setRxColor so updateNotification
     * redraws both with the new colours.
     */
    private Bitmap mTxArrowBitmap;
    private Bitmap mRxArrowBitmap;
    private String mRadioTech;
    private boolean mRadioTechEnabled;
    /**
     * Package names whose icons are shown; only the first three entries are drawn.
     */
    private ArrayList<String> mNetworkAccessors;

    /**
     * Dirty flag raised by setters and cleared by addTraffic after a rebuild, so unchanged state
     * is not reposted on every traffic sample.
     */
    private boolean mDataChanged;

    public NotificationClient(Context context) {
        mContext = context;
        mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens SettingsActivity; the same PendingIntent is reused for
        // every rebuild.
        mLaunchIntent = PendingIntent.getActivity(
                context,
                0,
                new Intent().setClass(context, SettingsActivity.class),
                0
        );

        // Channels exist only from API 26. Low importance makes no sound, and the {0} vibration
        // pattern asks for no vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            channel.setVibrationPattern(new long[]{0});
            mNM.createNotificationChannel(channel);
        }
    }

    /**
     * Builds a fresh RemoteViews on every call. Posting under the fixed id NOTIFICATION_ID_NOTIFICATION_UI replaces the previous
     * notification instead of adding a new one.
     */
    private void updateNotification(int notificationIcon) {
        // Each call starts from a new builder, so every setting below must be reapplied from the
        // fields.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext);
        notificationBuilder.setSmallIcon(notificationIcon);
        notificationBuilder.setContentIntent(mLaunchIntent);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setShowWhen(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        RemoteViews contentView = new RemoteViews("com.bririlia.networktrafficmonitor2pro", R.layout.notification_style);
        contentView.setInt(R.id.notification_style_container, "setBackgroundColor", mBackgroundColor);
        contentView.setInt(R.id.notification_style_title, "setTextColor", mForegroundColor);
        if (mRadioTechEnabled) {
            contentView.setViewVisibility(R.id.panel_radio_tech, View.VISIBLE);
            contentView.setTextViewText(R.id.panel_radio_tech, mRadioTech);
            contentView.setTextColor(R.id.panel_radio_tech, mForegroundColor);
        } else {
            contentView.setViewVisibility(R.id.panel_radio_tech, View.GONE);
        }

        int txLabelId = R.id.panel_right_label;
        int txArrowId = R.id.panel_right_arrow;
        int rxLabelId = R.id.panel_left_label;
        int rxArrowId = R.id.panel_left_arrow;
        // Panels default to tx right and rx left; mode 0 swaps the ids so tx takes the left panel.
        if (mTxRxLabelPositionMode == 0) {
            txLabelId = R.id.panel_left_label;
            txArrowId = R.id.panel_left_arrow;
            rxLabelId = R.id.panel_right_label;
            rxArrowId = R.id.panel_right_arrow;
        }
        contentView.setTextViewText(txLabelId, mTxLabel);
        contentView.setTextColor(txLabelId, mForegroundColor);

        contentView.setTextViewText(rxLabelId, mRxLabel);
        contentView.setTextColor(rxLabelId, mForegroundColor);

        // If either cached arrow was dropped, both are rebuilt, so one colour change also redraws
        // the other arrow.
        if (mTxArrowBitmap == null || mRxArrowBitmap == null) {
            // 12dp converted to pixels gives the height; width is three quarters of it with
            // integer division. At density 1.5, padding is 18, so 18/4 = 4 and width = 12, not
            // 13.5. At density 2.0 it gives 24 high and 18 wide.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mContext.getResources().getDisplayMetrics());
            int width = padding / 4 * 3;
            int height = padding;
            mTxArrowBitmap = createArrowBitmap(width, height, mTxColor, 0);
            mRxArrowBitmap = createArrowBitmap(width, height, mRxColor, 180);
        }
        contentView.setImageViewBitmap(txArrowId, mTxArrowBitmap);
        contentView.setImageViewBitmap(rxArrowId, mRxArrowBitmap);

        // All three accessor slots start hidden and empty, so a slot with no accessor, or whose
        // icon lookup returns null, shows nothing.
        contentView.setViewVisibility(R.id.notification_style_network_accessor_1, View.GONE);
        contentView.setViewVisibility(R.id.notification_style_network_accessor_2, View.GONE);
        contentView.setViewVisibility(R.id.notification_style_network_accessor_3, View.GONE);
        contentView.setImageViewBitmap(R.id.notification_style_network_accessor_1, null);
        contentView.setImageViewBitmap(R.id.notification_style_network_accessor_2, null);
        contentView.setImageViewBitmap(R.id.notification_style_network_accessor_3, null);
        if (mNetworkAccessors != null) {
            Drawable icon = null;
            Bitmap bitmap = null;
            int imageViewId = 0;
            // With five accessors, indexes 3 and 4 map to id 0 and are skipped; a null icon also
            // leaves its slot hidden.
            for (int i = 0, size = mNetworkAccessors.size(); i < size; i++) {
                switch (i) {
                    case 0:
                        imageViewId = R.id.notification_style_network_accessor_1;
                        break;
                    case 1:
                        imageViewId = R.id.notification_style_network_accessor_2;
                        break;
                    case 2:
                        imageViewId = R.id.notification_style_network_accessor_3;
                        break;
                    default:
                        // only three accessor slots are available
                        imageViewId = 0;
                        break;
                }
                if (imageViewId != 0) {
                    icon = IconCache.getIcon(mContext, mNetworkAccessors.get(i));
                    if (icon != null) {
                        if (icon instanceof BitmapDrawable) {
                            bitmap = ((BitmapDrawable) icon).getBitmap();
                            contentView.setViewVisibility(imageViewId, View.VISIBLE);
                            contentView.setImageViewBitmap(imageViewId, bitmap);
                        } else {
                            // Non-bitmap drawables are painted into an ARGB_8888 bitmap at their
                            // intrinsic size, so RemoteViews gets a bitmap either way.
                            bitmap = Bitmap.createBitmap(
                                    icon.getIntrinsicWidth(),
                                    icon.getIntrinsicHeight(),
                                    Bitmap.Config.ARGB_8888
                            );
                            Canvas canvas = new Canvas(bitmap);
                            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            icon.draw(canvas);
                        }

                        contentView.setViewVisibility(imageViewId, View.VISIBLE);
                        contentView.setImageViewBitmap(imageViewId, bitmap);
                    }
                }
            }
        }

        notificationBuilder.setContent(contentView);
        mNM.notify(ConfigController.NOTIFICATION_ID_NOTIFICATION_UI, notificationBuilder.build());
    }

    @Override
    public String getName(Context context) {
        // Identifies the client by its class simple name; the context is not used.
        return NotificationClient.class.getSimpleName();
    }

    @Override
    public void onPositionModeChanged(int positionMode) {
        // do nothing
    }

    @Override
    public View getContainer() {
        // No view is returned because this client draws only into the system notification;
        // getWindow likewise returns null.
        return null;
    }

    @Override
    public void setTxLabel(String label) {
        // label must not be null, or equals throws NullPointerException. An equal label leaves the
        // flag untouched and does not force a rebuild.
        if (!label.equals(mTxLabel)) {
            mDataChanged = true;
            mTxLabel = label;
        }
    }

    @Override
    public void setTxLabelVisibility(boolean visibility) {
        // do nothing
    }

    @Override
    public void setRxLabel(String label) {
        if (!label.equals(mRxLabel)) {
            mDataChanged = true;
            mRxLabel = label;
        }
    }

    @Override
    public void setRxLabelVisibility(boolean visibility) {
        // do nothing
    }

    @Override
    @SuppressLint("NewApi")
    public void setTxRxLabelPositionMode(int position) {
        // Raises the flag without comparing, so setting the same mode again still triggers a
        // rebuild.
        mDataChanged = true;
        mTxRxLabelPositionMode = position;
    }

    @Override
    public void setTextSize(int size) {
        // do nothing
    }

    @Override
    public void setFontFamily(String family) {
        // do nothing
    }

    @Override
    public void setRadioTech(String radioTech) {
        // radioTech must not be null for the same equals reason as the label setters.
        if (!radioTech.equals(mRadioTech)) {
            mDataChanged = true;
            mRadioTech = radioTech;
        }
    }

    @Override
    public void setRadioTechVisibility(boolean visibility) {
        // Marked changed even when visibility is unchanged.
        mDataChanged = true;
        mRadioTechEnabled = visibility;
    }

    @Override
    public void addTraffic(long txBytes, long rxBytes) {
        // The icon is chosen only when a rebuild happens. If only the traffic direction changes,
        // the posted icon keeps the direction of the last rebuild.
        if (mDataChanged) {
            int notificationIcon = R.drawable.notification_icon;
            // tx 500 and rx 200 give the tx icon, while 200 and 500 give the rx icon. Equal
            // values, including 0 and 0, keep the neutral icon.
            if (txBytes > rxBytes) {
                notificationIcon = R.drawable.notification_icon_tx;
            } else if (txBytes < rxBytes) {
                notificationIcon = R.drawable.notification_icon_rx;
            }

            updateNotification(notificationIcon);
            mDataChanged = false;
        }
    }

    @Override
    public void setTrafficBarsVisibility(boolean visibility) {
        // do nothing
    }

    @Override
    public void setNumTrafficBars(int numBars) throws UnsupportedOperationException {
        // do nothing
    }

    @Override
    public void setBackgroundColor(int color) {
        mDataChanged = true;
        // The theme preference is read on every call: 0 uses the light constants, 1 the dark
        // constants, and any other value keeps the caller's colour. The other colour setters
        // follow the same rule.
        int theme = (int) ConfigController.getPreference(mContext, ConfigController.SP_KEY_NOTIFICATION_THEME);
        if (theme == 0) {
            mBackgroundColor = Color.parseColor(ConfigController.NOTIFICATION_THEME_LIGHT_BACKGROUND_COLOR);
        } else if (theme == 1) {
            mBackgroundColor = Color.parseColor(ConfigController.NOTIFICATION_THEME_DARK_BACKGROUND_COLOR);
        } else {
            mBackgroundColor = color;
        }
    }

    @Override
    public void setForegroundColor(int color) {
        mDataChanged = true;
        int theme = (int) ConfigController.getPreference(mContext, ConfigController.SP_KEY_NOTIFICATION_THEME);
        if (theme == 0) {
            mForegroundColor = Color.parseColor(ConfigController.NOTIFICATION_THEME_LIGHT_FOREGROUND_COLOR);
        } else if (theme == 1) {
            mForegroundColor = Color.parseColor(ConfigController.NOTIFICATION_THEME_DARK_FOREGROUND_COLOR);
        } else {
            mForegroundColor = color;
        }
    }

    @Override
    public void setTxColor(int color) {
        mDataChanged = true;
        int theme = (int) ConfigController.getPreference(mContext, ConfigController.SP_KEY_NOTIFICATION_THEME);
        if (theme == 0) {
            mTxColor = Color.parseColor(ConfigController.NOTIFICATION_THEME_LIGHT_TX_COLOR);
        } else if (theme == 1) {
            mTxColor = Color.parseColor(ConfigController.NOTIFICATION_THEME_DARK_TX_COLOR);
        } else {
            mTxColor = color;
        }
        // Recycling frees the old bitmap's pixels, and null makes the next updateNotification draw
        // a new arrow in mTxColor.
        if (mTxArrowBitmap != null) {
            mTxArrowBitmap.recycle();
            mTxArrowBitmap = null;
        }
    }

    @Override
    public void setRxColor(int color) {
        mDataChanged = true;
        int theme = (int) ConfigController.getPreference(mContext, ConfigController.SP_KEY_NOTIFICATION_THEME);
        if (theme == 0) {
            mRxColor = Color.parseColor(ConfigController.NOTIFICATION_THEME_LIGHT_RX_COLOR);
        } else if (theme == 1) {
            mRxColor = Color.parseColor(ConfigController.NOTIFICATION_THEME_DARK_RX_COLOR);
        } else {
            mRxColor = color;
        }
        // Recycled and cleared for the same reason as the tx arrow, so the next rebuild draws it
        // in mRxColor.
        if (mRxArrowBitmap != null) {
            mRxArrowBitmap.recycle();
            mRxArrowBitmap = null;
        }
    }

    @Override
    public void setMonitorFilter(int val) {
        // do nothing
    }

    @Override
    public void onNetworkAccessorChanged(ArrayList<String> networkAccessors) {
        // A non-empty list always marks a change, even if identical. A null or empty list marks
        // one only when accessors were shown before, so going from empty to empty does not force a
        // rebuild.
        if (networkAccessors == null || networkAccessors.isEmpty()) {
            if (mNetworkAccessors != null && !mNetworkAccessors.isEmpty()) {
                mDataChanged = true;
            }
        } else {
            mDataChanged = true;
        }
        // The caller's list is stored as given, not copied.
        mNetworkAccessors = networkAccessors;
    }

    @Override
    public View getWindow() {
        return null;
    }

    @Override
    public int getDemoDrawableId() {
        // Returns 0 rather than a drawable resource id.
        return 0;
    }
}
