/*
 * Runs a page for editing one image file. It loads a bitmap from a path, shows it in a
 * ResizableImageView and lets the user apply one tool at a time (pencil, marker, text, arrow or
 * crop) in one of five colors. The result is written back over the same path. The shared
 * UndoRedoManager singleton holds the session state. Its painting-mode flag decides whether
 * Save/Cancel act as Done/Cancel for the current tool or as Save/Exit for the whole image, and its
 * history decides whether leaving asks to save. initViews must run before any click handler,
 * because it fills the view fields those handlers use; it also registers this controller as
 * undo/redo listener, which onSave and finishController remove again. The saved image is taken
 * from the view's drawing cache, so it includes whatever the painters drew over the bitmap.
 */
package com.sysabex.service.controllers;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sysabex.common.utils.api.ApiHelper;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.utils.AttachmentHelper;
import com.sysabex.service.utils.BitmapLoader;
import com.sysabex.service.utils.DialogUtils;
import com.sysabex.service.utils.Utils;
import com.sysabex.service.utils.paint.ArrowPainter;
import com.sysabex.service.utils.paint.CropPainter;
import com.sysabex.service.utils.paint.ImageEditor;
import com.sysabex.service.utils.paint.LinearPainter;
import com.sysabex.service.utils.paint.MarkerPainter;
import com.sysabex.service.utils.paint.TextPainter;
import com.sysabex.service.utils.undoredo.UndoRedoManager;
import com.sysabex.service.views.ResizableImageView;

import java.util.ArrayList;
import java.util.List;

public class EditImageController extends Controller implements UndoRedoManager.OnUndoRedoListener {

    /**
     * Ids given to the generated color buttons; the red one also marks the button that initColors
     * preselects.
     */
    private static final int COLOR_BAR_ID_RED = 1701;
    private static final int COLOR_BAR_ID_GREEN = 1702;
    private static final int COLOR_BAR_ID_BLUE = 1703;
    private static final int COLOR_BAR_ID_ORANGE = 1704;
    private static final int COLOR_BAR_ID_MAGENTA = 1705;

    /**
     * Both the source read by loadBitmap and the file that onSave overwrites; an empty path makes
     * loadBitmap show the error alert and close the page.
     */
    private String mFilePath = "";
    /**
     * mBitmap is what the view shows and what gets saved, replaced by a drawing-cache capture or a
     * crop result; mBackupBitmap keeps the instance returned by BitmapLoader.
     */
    private Bitmap mBitmap, mBackupBitmap;

    private ResizableImageView mImageView;
    private LinearLayout paintersBar, colorsBar;
    private ImageView controlsTitle;
    private Button btnUndo, btnRedo, btnCancel, btnSave;
    private ImageButton btnPencil, btnMarker, btnText, btnArrow, btnCrop;
    private List<ImageButton> colorButtons;
    private List<Integer> colors;
    /**
     * At most one color button is selected at a time; this tracks it so the previous one can be
     * deselected.
     */
    private View selectedColorButton;

    public EditImageController(String path) {
        mFilePath = path;
        // Clears the shared history so entries from an earlier editing session don't count;
        // hasHistory in onBackPressed then reflects only this page.
        UndoRedoManager.instance().clear();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edit_image;
    }

    //region Event's handling

    public void onClick(View view) {
        final int id = view.getId();

        if (id == R.id.edit_image_cancel) {

            // Cancel in painting mode discards only the current tool's work; otherwise it starts
            // the leave flow, which may ask to save.
            if (UndoRedoManager.instance().isPaintingModeOn()) {
                onCancel();
            } else {
                onBackPressed();
            }

        } else if (id == R.id.edit_image_undo) {
            onUndo();

        } else if (id == R.id.edit_image_redo) {
            onRedo();

        } else if (id == R.id.edit_image_save) {

            if (UndoRedoManager.instance().isPaintingModeOn()) {
                onDone();
            } else {
                // Outside painting mode, Save first captures the drawing cache, so strokes already
                // committed by painters are part of what onSave writes.
                mBitmap = mImageView.getDrawingCache();
                onSave();
            }

        } else if (id == R.id.edit_image_pencil
                || id == R.id.edit_image_marker
                || id == R.id.edit_image_text
                || id == R.id.edit_image_arrow
                || id == R.id.edit_image_crop) {
            // All five tool buttons share one handler that builds the matching painter.
            onPainterChange(view.getId());
        }
        else
            super.onClick(view);
    }

    /**
     * Ignored when no tool is active; otherwise the color goes to the painter and is also stored
     * in the shared ImageEditor.currentColor field.
     */
    public void onColorChanged(int color) {
        if (mImageView.getPainter() != null) {
            mImageView.getPainter().setColor(color);
            ImageEditor.currentColor = color;
        }
    }

    public void onUndo() {
        UndoRedoManager.instance().undo();
        mImageView.invalidate();
    }

    public void onRedo() {
        UndoRedoManager.instance().redo();
        mImageView.invalidate();
    }

    /**
     * Commits the current tool: the painter's done runs before doneToolPainting, then painting
     * mode ends and the normal toolbar returns.
     */
    public void onDone() {
        hideColorsShowPainters();

        if (mImageView.getPainter() != null) {
            mImageView.getPainter().done();
        }
        UndoRedoManager.instance().doneToolPainting();
        UndoRedoManager.instance().setIsPaintingModeOn(false);

        // Cropping:
        if (mImageView.getPainter() instanceof CropPainter) {
            Bitmap bitmap = ((CropPainter) mImageView.getPainter()).getCropedBitmap();

            if (bitmap != null) {
                // The crop result replaces mBitmap; the old drawing cache is destroyed so the next
                // getDrawingCache is built from the cropped image, and setup rebinds the view and
                // refits it.
                mBitmap = Bitmap.createBitmap(bitmap);
                mImageView.destroyDrawingCache();
                setup();
            }
        }

    }

    /**
     * Discards the tool's uncommitted work via clearToolPainting and destroys the painter, leaving
     * the saved history and the image as they were.
     */
    public void onCancel() {
        hideColorsShowPainters();

        UndoRedoManager.instance().clearToolPainting();
        UndoRedoManager.instance().setIsPaintingModeOn(false);

        if (mImageView != null) {
            mImageView.invalidate();
            if (mImageView.getPainter() != null) {
                mImageView.getPainter().destroy();
            }
        }
    }

    /**
     * Restores the non-painting toolbar: Save/Exit labels, the save icon, undo/redo visible, the
     * tools bar shown, the colors bar hidden and no tool icon in the title.
     */
    private void hideColorsShowPainters() {
        UndoRedoManager.instance().setIsPaintingModeOn(false);
        btnSave.setText(getResourceString(R.string.save));
        btnSave.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_save, 0, 0, 0);
        btnCancel.setText(getResourceString(R.string.exit));
        btnUndo.setVisibility(View.VISIBLE);
        btnRedo.setVisibility(View.VISIBLE);
        controlsTitle.setImageDrawable(null);
        paintersBar.setVisibility(View.VISIBLE);
        colorsBar.setVisibility(View.GONE);
    }

    /**
     * Expects mBitmap to be set from the drawing cache beforehand, as both callers do. It
     * overwrites the file, refreshes BitmapLoader's entry for the path, detaches from the manager
     * and restores sensor orientation before closing.
     */
    public void onSave() {

        AttachmentHelper writer = AttachmentHelper.getInstance();
        writer.overrideBitmap(mBitmap, mFilePath);
        BitmapLoader.updateBitmap(mFilePath, mBitmap);

        mImageView.destroyDrawingCache();
        UndoRedoManager.instance().removeListener(this);
        UberService.instance().updateViewParams(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        super.onBackPressed();
    }

    /**
     * With no tool active this behaves like Back; otherwise it drops the painter and clears what
     * the view has drawn.
     */
    public void onClear() {
        if (mImageView.getPainter() == null) {
            onBackPressed();
        } else {
            mImageView.getPainter().destroy();
            mImageView.setPainter(null);
            mImageView.clear();
            mImageView.invalidate();
        }
    }

    @Override
    public void onBackPressed() {
        // In painting mode Back only leaves the tool, and the page stays open.
        if (UndoRedoManager.instance().isPaintingModeOn()) {
            onCancel();
        } else {
            // The capture is taken before the dialog, so choosing Yes saves the image as it looked
            // when Back was pressed.
            mBitmap = Bitmap.createBitmap(mImageView.getDrawingCache());

            // Nothing recorded means nothing to save. For example, opening an image and pressing
            // Back at once closes the page without a prompt.
            if (!UndoRedoManager.instance().hasHistory()) {
                finishController();
                return;
            }

            DialogUtils.showAlertDialog("",
                    getResourceString(R.string.want_save_changes),
                    getResources().getString(R.string.yes),
                    getResources().getString(R.string.no),
                    new Runnable() {

                        @Override
                        public void run() {
                            onSave();
                        }
                    }, new Runnable() {

                        @Override
                        public void run() {
                            finishController();
                        }
                    }, true);
        }
    }

    /**
     * Clears history and painting mode so the next session starts clean, stops listening, and
     * restores sensor orientation before leaving.
     */
    private void finishController() {
        UndoRedoManager.instance().clear();
        UndoRedoManager.instance().setIsPaintingModeOn(false);
        UndoRedoManager.instance().removeListener(this);
        UberService.instance().updateViewParams(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onBackPressed();
    }

    //endregion

    //region UI init:

    @Override
    public void initViews() {
        // Loaded once the page is shown. If loading fails, mBitmap stays null and no UI is built.
        if (mBitmap == null) loadBitmap();

        if (mBitmap != null) {
            // Chooses orientation by comparing the bitmap width with the screen's shorter side. On
            // a 1080x1920 screen, a 1920-wide image is wider than 1080 and locks landscape, while
            // an 800-wide one locks portrait.
            if (mBitmap.getWidth() > Math.min(
                    Utils.getScreenWidth(getContext()),
                    Utils.getScreenHeight(getContext()))) {

                UberService.instance().updateViewParams(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                UberService.instance().updateViewParams(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            mImageView = (ResizableImageView) mParent.findViewById(R.id.editing_img);

            // initControls must come first because it wires the buttons the other steps rely on;
            // setup runs last to bind the loaded bitmap.
            initControls();
            initPainters();
            initColors();
            setup();
        }

    }

    private void initControls() {
        btnCancel = (Button) mParent.findViewById(R.id.edit_image_cancel);
        btnSave = (Button) mParent.findViewById(R.id.edit_image_save);
        btnUndo = (Button) mParent.findViewById(R.id.edit_image_undo);
        btnRedo = (Button) mParent.findViewById(R.id.edit_image_redo);
        controlsTitle = (ImageView) mParent.findViewById(R.id.edit_image_title);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnUndo.setOnClickListener(this);
        btnRedo.setOnClickListener(this);

        // Custom typeface is applied to Save and Cancel only when it could be loaded.
        Typeface tf = Utils.getRobotoLight(getContext());

        if (tf != null) {
            btnCancel.setTypeface(Utils.getRobotoLight(getContext()));
            btnSave.setTypeface(Utils.getRobotoLight(getContext()));
        }

        // Undo and redo start disabled and grey; the listener registered after this keeps them in
        // step with the history.
        btnUndo.setEnabled(false);
        btnRedo.setEnabled(false);
        onStateChanged(false, false);
        UndoRedoManager.instance().addListener(this);
    }

    private void initPainters() {
        paintersBar = (LinearLayout) mParent.findViewById(R.id.edit_image_painters);
        btnPencil = (ImageButton) mParent.findViewById(R.id.edit_image_pencil);
        btnMarker = (ImageButton) mParent.findViewById(R.id.edit_image_marker);
        btnText = (ImageButton) mParent.findViewById(R.id.edit_image_text);
        btnArrow = (ImageButton) mParent.findViewById(R.id.edit_image_arrow);
        btnCrop = (ImageButton) mParent.findViewById(R.id.edit_image_crop);

        btnPencil.setOnClickListener(this);
        btnMarker.setOnClickListener(this);
        btnText.setOnClickListener(this);
        btnArrow.setOnClickListener(this);
        btnCrop.setOnClickListener(this);
    }

    /**
     * Builds five round 35dp buttons with 5dp side margins. Each one tints a shared circle image
     * with its color via SRC_ATOP and takes its id from the COLOR_BAR_ID constants in list order.
     */
    private void initColors() {

        colorsBar = (LinearLayout) mParent.findViewById(R.id.edit_image_colors);

        // Color bars IDs:
        int[] colorsBarIds = new int[5];

        // Colors:
        colors = new ArrayList<Integer>(5);
        colors.add(getResources().getColor(R.color.painter_red));
        colors.add(getResources().getColor(R.color.painter_green));
        colors.add(getResources().getColor(R.color.painter_blue));
        colors.add(getResources().getColor(R.color.painter_orange));
        colors.add(getResources().getColor(R.color.painter_magenta));

        colorsBarIds[0] = COLOR_BAR_ID_RED;
        colorsBarIds[1] = COLOR_BAR_ID_GREEN;
        colorsBarIds[2] = COLOR_BAR_ID_BLUE;
        colorsBarIds[3] = COLOR_BAR_ID_ORANGE;
        colorsBarIds[4] = COLOR_BAR_ID_MAGENTA;

        // Existing children are removed first so running this again does not add a second row of
        // buttons.
        colorsBar.removeAllViews();
        colorButtons = new ArrayList<ImageButton>(colors.size());

        for (final Integer color : colors) {
            ImageButton button = new ImageButton(getContext());

            // Setting size of button:
            int size = (int) Utils.convertDpToPixel(
                    35.0F,
                    colorsBar.getContext());

            // Setting margins:
            int margin = (int) Utils.convertDpToPixel(
                    5.0F,
                    colorsBar.getContext());

            LinearLayout.LayoutParams listParam =
                    new LinearLayout.LayoutParams(size, size);
            listParam.setMargins(margin, 0, margin, 0);
            button.setLayoutParams(listParam);

            BitmapDrawable drawable =
                    new BitmapDrawable(getResources(),
                            BitmapFactory.decodeResource(getResources(),
                                    R.drawable.color_circle));
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            button.setImageDrawable(drawable);

            ApiHelper.getInstance().setBackgroundDrawable(button,
                    getResources().getDrawable(
                            R.drawable.colors_statelist)
            );

            // Setting ID:
            button.setId(colorsBarIds[colors.indexOf(color)]);

            // Click listener:
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Tapping the already selected color does nothing; any other tap moves the
                    // selection and applies the color.
                    if (!v.equals(selectedColorButton)) {
                        v.setSelected(true);

                        if (selectedColorButton != null) {
                            selectedColorButton.setSelected(false);
                        }

                        selectedColorButton = v;

                        // Callback on event:
                        onColorChanged(color);
                    }

                }
            });
            colorsBar.addView(button);

            // First color is default:
            if (button.getId() == COLOR_BAR_ID_RED)
            {
                // The default goes straight into ImageEditor.currentColor because onColorChanged
                // would ignore it while no painter is set.
                ImageEditor.currentColor = color;
                button.setSelected(true);
                selectedColorButton = button;
            }
        }

    }

    //endregion

    //region Helpers:

    private void loadBitmap() {
        // The page closes with an alert when the path is empty or the loader returns null;
        // otherwise both bitmap fields are filled.
        boolean showAlert = true;
        Bitmap bitmap = null;

        if (!TextUtils.isEmpty(mFilePath)) {
            bitmap = BitmapLoader.getBitmap(mFilePath);

            if (bitmap != null) {
                showAlert = false;
            }
        }

        if (showAlert) {
            DialogUtils.showAlertDialog(
                    getResourceString(R.string.incorrect_image),
                    getResources().getString(R.string.ok),
                    null);
            // Posted, so the page is left after navigate() has pushed it.
            handler().post(new Runnable() {
                @Override
                public void run() {
                    finishController();
                }
            });
        } else {
            mBitmap = Bitmap.createBitmap(bitmap);
            mBackupBitmap = bitmap;
        }
    }

    /**
     * Enables the drawing cache that save and Back read from. It fits the image once after the
     * next layout pass, and the listener removes itself so resizeToFit runs once per setup call,
     * whether at start or after a crop.
     */
    private void setup() {
        mImageView.setImageBitmap(mBitmap);
        mImageView.setDrawingCacheEnabled(true);
        mImageView.setFocusable(true);

        final ViewTreeObserver observer = mImageView.getViewTreeObserver();

        if (observer != null) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    mImageView.resizeToFit();
                    ApiHelper.getInstance().removeOnGlobalLayoutListener(mImageView, this);
                }
            });
        }
    }

    /**
     * Enters painting mode, turns the buttons into Done and Cancel, hides the tools bar, and shows
     * the chosen tool's icon in the title tinted with the bar-title color.
     */
    private void onPainterChange(int id) {

        UndoRedoManager.instance().setIsPaintingModeOn(true);
        btnSave.setText(getResourceString(R.string.done));
        btnSave.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnCancel.setText(getResourceString(R.string.cancel));
        paintersBar.setVisibility(View.GONE);
        BitmapDrawable drawable = null;
        ImageEditor.Painter painter = null;

        if (id == R.id.edit_image_pencil) {
            painter = new LinearPainter();
            // Pencil, marker, text and arrow show the colors bar; crop does not, and text and crop
            // also hide undo and redo.
            colorsBar.setVisibility(View.VISIBLE);
            drawable = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(),
                            R.drawable.edit_pencil));

        } else if (id == R.id.edit_image_marker) {
            painter = new MarkerPainter();
            colorsBar.setVisibility(View.VISIBLE);
            drawable = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(),
                            R.drawable.edit_marker));

        } else if (id == R.id.edit_image_text) {
            painter = new TextPainter();
            colorsBar.setVisibility(View.VISIBLE);
            btnUndo.setVisibility(View.GONE);
            btnRedo.setVisibility(View.GONE);
            drawable = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(),
                            R.drawable.edit_text));

        } else if (id == R.id.edit_image_arrow) {
            painter = new ArrowPainter();
            colorsBar.setVisibility(View.VISIBLE);
            drawable = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(),
                            R.drawable.edit_arrow));

        } else if (id == R.id.edit_image_crop) {
            painter = new CropPainter();
            paintersBar.setVisibility(View.GONE);
            btnUndo.setVisibility(View.GONE);
            btnRedo.setVisibility(View.GONE);
            drawable = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(),
                            R.drawable.edit_crop));
        }

        if (drawable != null) {
            drawable.setColorFilter(
                    getResources().getColor(R.color.edit_bars_title),
                    PorterDuff.Mode.SRC_ATOP);
            controlsTitle.setImageDrawable(drawable);
        }

        // An unrecognised id leaves painter null, which clears the view's painter and skips
        // prepare.
        mImageView.setPainter(painter);

        // The painter is attached to the view before prepare receives that same view.
        if (painter != null) {
            painter.prepare(mImageView);
        }
    }

    /**
     * Called by UndoRedoManager and once by initControls; each button is enabled with white text
     * when its action is possible and greyed out otherwise.
     */
    @Override
    public void onStateChanged(boolean canUndo, boolean canRedo) {
        btnRedo.setEnabled(canRedo);
        btnUndo.setEnabled(canUndo);

        if (canRedo) {
            btnRedo.setTextColor(Color.WHITE);
        } else {
            btnRedo.setTextColor(getResources().getColor(R.color.text_grey_normal));
        }

        if (canUndo) {
            btnUndo.setTextColor(Color.WHITE);
        } else {
            btnUndo.setTextColor(getResources().getColor(R.color.text_grey_normal));
        }
    }

    //endregion

}
