/*
 * Builds a floating, single-line text field with a round handle beside it, for placing text over
 * an image inside a FrameLayout root. Dragging the field moves the bar by changing its top and
 * left margins, clamped to the screen minus the top, status and bottom bars. A short tap on the
 * field opens the soft keyboard. Dragging the handle scales the text size by the change in
 * distance from the field's top-left corner and rotates the whole bar by the swept angle. Callers
 * read back the centre, degree, size and colour to draw the final text.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sysabex.common.utils.api.ApiHelper;
import com.sysabex.service.R;
import com.sysabex.service.utils.Utils;

public class TextBarControl extends LinearLayout implements View.OnTouchListener {

  /**
   * View ids that onTouch compares against to tell the field's events from the handle's.
   */
  private static int ID_TEXT_BAR = 1101;
  private static int ID_TEXT_BAR_EDIT = 1102;
  private static int ID_TEXT_BAR_DOT = 1103;

  private static final int DOT_SIZE = 30;

  /**
   * Area whose left edge getCenterX subtracts; setLimits shifts its top up by the status bar
   * height.
   */
  private Rect limits;
  private int color;
  private ImageView mResizeTextDot;
  private EditText mEditText;
  private ViewGroup _root;

  private Rect textBounds = new Rect();

  /**
   * Raw screen point where the current handle drag began; calculateDegree measures the angle from
   * it.
   */
  private float x0;
  private float y0;
  /**
   * Offset between the finger and the bar's margins at touch-down, so a drag keeps the grab point
   * under the finger and the bar does not jump.
   */
  private float deltaX;
  private float deltaY;
  private float downX;
  private float downY;
  private ResizableImageView resizableImageView;

  private int degree = 0;
  private int degreeOnTouch = 0;
  /**
   * Current text size in dp, kept between minimumTextSize and maximumTextSize by
   * calculateTextSize.
   */
  private float textSize = 0;
  /**
   * Distance from the rotation centre to the finger at the last handle event; each move scales
   * textSize by the ratio of the new distance to this one.
   */
  private double textResizeDist = 0;

  /**
   * Bar size saved at a field touch-down or a handle release; the drag clamping uses it instead of
   * the live size.
   */
  private int widthOnTouch = 0;
  private int heightOnTouch = 0;

  private float minimumTextSize;
  private float maximumTextSize;

  private Point mRotationCenter = new Point();

  private int topBarHeight;

  private int bottomBarHeight = 0;

  private int statusBarHeight;

  private int screenWidth;
  private int screenHeight;

  public TextBarControl(Context context, int color, ViewGroup rootLayout) {
    super(context);
    this.color = color;
    _root = rootLayout;

    // Bar heights are read once here, so the root must already be laid out or getHeight returns 0
    // and the drag limits ignore those bars.
    topBarHeight = _root.findViewById(R.id.edit_image_controls).getHeight();

    // The colour bar is counted only in portrait; in landscape bottomBarHeight stays 0.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      bottomBarHeight = _root.findViewById(R.id.edit_image_colors).getHeight();
    }

    statusBarHeight = Utils.getStatusBarHeight(getContext());

    screenWidth = Utils.getScreenWidth(context);
    screenHeight = Utils.getScreenHeight(context);

    initTextBar();
  }

  private void initTextBar() {
    setId(ID_TEXT_BAR);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    setGravity(Gravity.CENTER_VERTICAL);
    setLayoutParams(params);

    //Create Edit text
    mEditText = new EditText(getContext());
    mEditText.setId(ID_TEXT_BAR_EDIT);

    LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);

    mEditText.setLayoutParams(editTextParams);
    mEditText.setSingleLine();
    mEditText.setTextColor(color);

    // The background is set to null first, then replaced with the text painter drawable.
    ApiHelper.getInstance().setBackgroundDrawable(mEditText, null);
    ApiHelper.getInstance().setBackgroundDrawable(mEditText, getResources().getDrawable(R.drawable.text_painter_bg));
    mEditText.setCursorVisible(false);

    mEditText.setImeActionLabel(
        getResources().getString(R.string.done),
        KeyEvent.KEYCODE_ENTER);
    mEditText.setHint(getResources().getString(R.string.text));

    mEditText.setOnTouchListener(this);
    mEditText.setFocusable(true);
    addView(mEditText);

    //Create Resize text dot image
    mResizeTextDot = new ImageView(getContext());
    mResizeTextDot.setId(ID_TEXT_BAR_DOT);

    // Handle is 30 dp square with 5 dp padding, converted to pixels for the current density.
    int dotSize = getPixels(DOT_SIZE);
    int pad = getPixels(5);

    LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(dotSize, dotSize);
    imageViewParams.gravity = Gravity.CENTER;
    imageViewParams.setMargins(2, 0, 0, 0);

    mResizeTextDot.setLayoutParams(imageViewParams);
    mResizeTextDot.setPadding(pad, pad, pad, pad);

    ApiHelper.getInstance().setBackgroundDrawable(mResizeTextDot, getResources().getDrawable(R.drawable.text_painter_dot));
    mResizeTextDot.setImageDrawable(getResources().getDrawable(R.drawable.icon_text_size));
    mResizeTextDot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    mResizeTextDot.setOnTouchListener(this);
    addView(mResizeTextDot);

    // The field's pixel size is stored in dp to match setTextSize(float), which the move handler
    // calls. Example: 18 dp gives a size range of 9 to 90 dp.
    textSize = Utils.convertPixelsToDp(mEditText.getTextSize(), getContext());
    minimumTextSize = textSize / 2;
    maximumTextSize = textSize * 5;
  }

  public void setLimits(Rect limits){
    this.limits = limits;
    // Changes the caller's rectangle in place, so the same object seen elsewhere also has its top
    // moved up by the status bar height.
    this.limits.top -= statusBarHeight;
  }

  public void setColor(int newColor) {
    this.color = newColor;
    if (mEditText != null) {
      mEditText.setTextColor(color);
    }
  }

  public boolean onTouch(View view, MotionEvent event) {
    int x = (int) event.getRawX();
    int y = (int) event.getRawY();

    if (view.getId() == ID_TEXT_BAR_DOT) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          int[] location = new int[2];
          mEditText.getLocationOnScreen(location);

          // Rotation is relative: the degree at touch-down plus the angle swept during this drag.
          degreeOnTouch = degree;
          // The pivot is the field's top-left screen corner, not its middle, so both the size
          // ratio and the angle are measured from there.
          mRotationCenter = new Point(location[0], location[1]);

          x0 = (int) event.getRawX();
          y0 = (int) event.getRawY();

          textResizeDist = Math.abs(Math.sqrt(Math.pow(x - mRotationCenter.x, 2) + Math.pow(y - mRotationCenter.y, 2)));

          // Hides the keyboard so it does not cover the text while it is resized.
          closeInput();
          break;

        case MotionEvent.ACTION_UP:
          // Saves the new size after a resize, so the next drag clamps with the grown or shrunk
          // bounds.
          widthOnTouch = getWidth();
          heightOnTouch = getHeight();
          break;

        case MotionEvent.ACTION_MOVE:
          // An empty field is neither resized nor rotated.
          if (!TextUtils.isEmpty(mEditText.getText().toString())) {
            mEditText.setTextSize(calculateTextSize(x, y));
            // Example: 300 at touch-down plus a swept 90 gives (300 + 90) % 360 = 30.
            degree = (degreeOnTouch + calculateDegree(x, y)) % 360;
            ApiHelper.getInstance().setRotation(this, degree);
          }
          break;
      }
    } else if (view.getId() == ID_TEXT_BAR_EDIT) {
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          downX = x;
          downY = y;

          // Margin offsets are taken at touch-down, so positionX = x - deltaX keeps the bar moving
          // by exactly the finger's travel.
          deltaX = (x - params.leftMargin);
          deltaY = (y - params.topMargin);

          widthOnTouch = getWidth();
          heightOnTouch = getHeight();

          // Refreshes the editing image's bounds through its painter before the drag starts.
          updateImageBounds();
          break;

        case MotionEvent.ACTION_UP:
          // A release less than 10 px from the touch-down on both axes counts as a tap and opens
          // the keyboard; a longer move is a drag.
          if (Math.abs(downX - x) < 10 && Math.abs(downY - y) < 10) {
            openInput();
          }
          break;
        case MotionEvent.ACTION_MOVE:
          mEditText.getGlobalVisibleRect(textBounds);

          int positionX = (int) (x - deltaX);
          int positionY = (int) (y - deltaY);

          if (positionX < 0) {
            positionX = 0;
          }

          // The right limit adds the handle width, letting the handle run past the screen edge.
          // Example: screen 1080, bar 400, handle 60 gives at most 740.
          if (positionX > screenWidth - widthOnTouch + mResizeTextDot.getWidth()) {
            positionX = screenWidth - widthOnTouch + mResizeTextDot.getWidth();
          }

          if (positionY < 0) {
            positionY = 0;
          }

          // The bottom limit removes the bar's height and every bar height. Example: 1920 - 200 -
          // 120 - 60 - 150 = 1390.
          if (positionY > screenHeight - heightOnTouch - topBarHeight - statusBarHeight - bottomBarHeight) {
            positionY = screenHeight - heightOnTouch - topBarHeight - statusBarHeight - bottomBarHeight;
          }

          params.topMargin = positionY;
          params.leftMargin = positionX;
          setLayoutParams(params);
          break;
      }
    }
    // Every event is consumed, so neither the field nor the handle gets its default touch
    // handling.
    return true;
  }

  private void updateImageBounds() {
    if(resizableImageView == null) {
      // Finds the editing image in the root view on first use and caches it for later touches.
      resizableImageView = (ResizableImageView) getRootView().findViewById(R.id.editing_img);
    }
    resizableImageView.getPainter().updateImageBounds(resizableImageView);
  }

  public void openInput() {
    mEditText.requestFocus();
    InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
  }

  public void closeInput() {
    InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
  }

  @SuppressWarnings("SuspiciousNameCombination")
  public void setMargins(int left, int top) {
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

    // Treats (left, top) as the centre, using the current size. Example: width 200 at left 500
    // gives leftMargin 400.
    params.leftMargin = left - getWidth() / 2;
    params.topMargin = top - getHeight() / 2;

    params.gravity = Gravity.TOP;

    setLayoutParams(params);
  }

  public float getCenterX() {
    int side = 0;

    if (limits != null) {
      side = limits.left;
    }

    // Centre from the view's x position, shifted by the left edge of limits when it is set,
    // otherwise by 0.
    return ApiHelper.getInstance().getViewX(this) + getWidth() / 2 - side;
  }

  public float getCenterY() {
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
    // Built from the top margin plus the top bar height, so it is measured from above the top bar,
    // not from the margin's origin.
    return params.topMargin + topBarHeight + getHeight() / 2;
  }

  public String getText() {
    return mEditText.getText().toString();
  }

  public boolean isInsideEditText(int x, int y) {
    Rect rect = new Rect();
    mEditText.getGlobalVisibleRect(rect);
    return rect.contains(x, y);
  }

  public int getTextDegree() {
    return degree;
  }

  /**
   * Returns the field's size in pixels, while the internal textSize field is kept in dp.
   */
  public float getTextSize() {
    return mEditText.getTextSize();
  }

  public int getDotSize() {
    return mResizeTextDot.getWidth();
  }

  public int getColor() {
    return this.color;
  }

  private float calculateTextSize(float x, float y) {
    // Example: a textSize of 20 and a distance going from 100 to 150 gives 30, before clamping.
    double newTextResizeDist = Math.abs(Math.sqrt(Math.pow(x - mRotationCenter.x, 2) + Math.pow(y - mRotationCenter.y, 2)));
    textSize *= (newTextResizeDist / textResizeDist);
    // The stored distance moves forward each event, so the scaling compounds move by move instead
    // of using the touch-down distance.
    textResizeDist = newTextResizeDist;

    if (textSize < minimumTextSize) {
      textSize = minimumTextSize;
    }

    if (textSize > maximumTextSize) {
      textSize = maximumTextSize;
    }

    return textSize;
  }

  private int calculateDegree(float x, float y) {
    // angle between the vector to the touch-down point and the vector to the current point
    float vAx = x0 - mRotationCenter.x;
    float vAy = y0 - mRotationCenter.y;

    float vBx = x - mRotationCenter.x;
    float vBy = y - mRotationCenter.y;

    float dot = vAx * vBx + vAy * vBy;
    // The sign of the 2D cross product gives the turn direction. Screen y points down, so a
    // positive value means clockwise on screen.
    float det = vAx * vBy - vAy * vBx;

    float lengthA = (float) Math.sqrt(vAx * vAx + vAy * vAy);
    float lengthB = (float) Math.sqrt(vBx * vBx + vBy * vBy);

    if (lengthA != 0 && lengthB != 0) {
      float cos = dot / (lengthA * lengthB);

      // acos only yields 0 to 180 degrees, so the cross product sign picks the side.
      double angle = Math.abs(Math.toDegrees(Math.acos(cos)));

      if (det < 0) {
        // Example: A = (1, 0) and B = (0, -1) give det -1 and acos 90, so the result is 270.
        angle = 360 - angle;
      }

      return (int) angle;

    } else {
      // A touch exactly on the pivot has no direction, so it adds no rotation.
      return 0;
    }
  }

  private int getPixels(int dp) {
    // Example: 30 dp at density 2.0 gives 60 px; the fraction is cut off.
    return (int) (dp * Utils.getScreenDensity(getContext()));
  }
}
