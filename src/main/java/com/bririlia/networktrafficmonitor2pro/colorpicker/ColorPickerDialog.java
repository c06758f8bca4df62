/*
 * Shows a dialog, 280 dp wide, that holds a ColorPickerView and two swatches: the starting color
 * and the color currently picked. The picker reports each change to onColorChanged, which stores
 * the color as a tag string and repaints the new swatch. Tapping the new swatch converts that tag
 * back to an int and hands it to the registered listener. Tapping either swatch closes the dialog.
 * A color with zero alpha is shown as a checkerboard instead of a flat fill.
 */
package com.bririlia.networktrafficmonitor2pro.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bririlia.networktrafficmonitor2pro.R;

/**
 * A dialog that prompts the user for the desired color by allowing the user to
 * graphically pick the color components.
 */
public class ColorPickerDialog extends Dialog implements ColorPickerView.OnColorChangedListener, View.OnClickListener {

  public interface OnColorChangedListener {
    void onColorChanged(int color);
  }

  private ColorPickerView mColorPicker;

  private TextView mNewColor;

  private OnColorChangedListener mListener;

  public ColorPickerDialog(Context context, int initialColor) {
    super(context, R.style.ColorPickerDialog);
    init(initialColor);
  }

  private void init(int color) {
    // Requests a 32-bit window format so the alpha channel of the swatch colors is kept at full
    // 8-bit depth.
    getWindow().setFormat(PixelFormat.RGBA_8888);

    setup(color);
  }

  private void setup(int color) {
    // Inflate the layout.

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.dialog_color_picker, null);
    setContentView(layout);

    WindowManager.LayoutParams params = getWindow().getAttributes();
    // Converts 280 dp to pixels for the current screen density; at density 2.0 the dialog becomes
    // 560 px wide.
    params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getContext().getResources().getDisplayMetrics());
    getWindow().setAttributes(params);

    mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);

    View oldColor = layout.findViewById(R.id.old_color_container);
    // One checkerboard drawable is shared as the backdrop of both swatch containers, so
    // translucent colors are drawn over a visible pattern.
    TransparentPatternDrawable checkerBoard = new TransparentPatternDrawable();
    oldColor.setBackgroundDrawable(checkerBoard);
    layout.findViewById(R.id.new_color_container).setBackgroundDrawable(checkerBoard);

    TextView oldC = (TextView) layout.findViewById(R.id.old_color);
    mNewColor = (TextView) layout.findViewById(R.id.new_color);
    oldC.setOnClickListener(this);
    mNewColor.setOnClickListener(this);

    mColorPicker.setOnColorChangedListener(this);

    // The tag keeps the string form from Utils.convertToRGB; only the new swatch's tag is read
    // back later, in onClick.
    oldC.setTag(Utils.convertToRGB(color));
    // A fully transparent color would draw nothing, so the checkerboard stands in for it.
    if(Color.alpha(color) == 0){
      oldC.setBackgroundDrawable(new TransparentPatternDrawable());
    }else{
      oldC.setBackgroundColor(color);
    }

    // Runs after the listener is attached, so any change the picker reports here already reaches
    // onColorChanged and the new swatch.
    mColorPicker.setColor(color, true);
  }

  @Override
  public void onColorChanged(int color) {
    // Applies the same tag and transparency rule as the old swatch; this tag is the value that
    // onClick later delivers.
    mNewColor.setTag(Utils.convertToRGB(color));
    if(Color.alpha(color) == 0){
      mNewColor.setBackgroundDrawable(new TransparentPatternDrawable());
    }else{
      mNewColor.setBackgroundColor(color);
    }
  }

  public void setOnColorChangedListener(OnColorChangedListener listener) {
    mListener = listener;
  }

  /**
   * Reads the picker directly rather than the swatch tag.
   */
  public int getColor() {
    return mColorPicker.getColor();
  }

  public void onClick(View v) {
    // Only the new swatch commits a color; tapping the old swatch just closes the dialog and drops
    // the pick.
    if (v.getId() == R.id.new_color) {
        if (mListener != null) {
          mListener.onColorChanged(Utils.convertToColorInt(mNewColor.getTag().toString()));
        }
    }
    dismiss();
  }

}
