/*
 * Lets the user frame part of a picture and returns it as the crop result. initData decodes the
 * picture from resdata, and initViews either puts a CropView over it or answers RESULT_CANCELED
 * when the picture or the output Uri is missing. The 确定 button asks CropView for the framed
 * pixels, writes them to output and answers RESULT_OK. CropView keeps a scale and an offset that
 * map picture pixels to view pixels: touches change them, onDraw draws with them, and cut maps the
 * frame back through them.
 */
package com.callator.youyizhuan.ui.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.ui.toast.ToastManager;
import com.callator.yyz.R;

import app.log.Logger;
import app.util.ImageUtils;

import java.io.File;
import java.io.OutputStream;

/**
 * 头像裁剪页面。
 * Extras: resdata (the picked picture's Uri), output (the Uri to write), outputX and outputY (the
 * size of the written picture, which also sets the frame's shape). The user moves and pinches the
 * picture under a centred frame; 确定 writes the framed part, scaled to outputX x outputY, as JPEG
 * to output and answers RESULT_OK with output as the data Uri. 取消 or back answers
 * RESULT_CANCELED.
 */
public class ImgCutActivity extends BaseActivity {

    private static final String TAG = "ImgCut";

    private Uri sourceUri;
    private Uri outputUri;
    private int outputX;
    private int outputY;
    private Bitmap bitmap;
    private CropView cropView;

    @Override
    public void initData(Bundle bundle) {
        Intent intent = getIntent();
        sourceUri = intent.getParcelableExtra("resdata");
        outputUri = intent.getParcelableExtra("output");
        outputX = intent.getIntExtra("outputX", 0);
        outputY = intent.getIntExtra("outputY", 0);
        // The picture is decoded once here, with the screen's pixel width passed to ImageUtils; a
        // missing resdata leaves bitmap null, which initViews treats as a failed load.
        if (sourceUri != null) {
            bitmap = ImageUtils.decodeSampledBitmap(sourceUri, getResources().getDisplayMetrics().widthPixels);
        }
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_img_cut);
        // Both are needed: without a picture there is nothing to frame, and without output there
        // is nowhere to write, so the page closes with RESULT_CANCELED and a toast.
        if (bitmap == null || outputUri == null) {
            Logger.e(TAG, "no picture to cut, resdata:" + sourceUri + ",output:" + outputUri);
            ToastManager.getInstance().showToast("图片加载失败", Toast.LENGTH_SHORT);
            cancelCut();
            return;
        }
        // The crop view is made in code and fills crop_container; the buttons are wired only after
        // this succeeds.
        cropView = new CropView(this, bitmap, outputX, outputY);
        FrameLayout container = findViewById(R.id.crop_container);
        container.addView(cropView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        findViewById(R.id.crop_cancel).setOnClickListener(v -> cancelCut());
        findViewById(R.id.crop_ok).setOnClickListener(v -> saveCut());
    }

    @Override
    public boolean isTransparentStatusBar() {
        return true;
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        cancelCut();
    }

    private void cancelCut() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void saveCut() {
        // cut returns null for an empty framed area; then, as on a failed write, the page stays
        // open with a toast so the user can try again.
        Bitmap result = cropView.cut();
        if (result != null && writePicture(result)) {
            Intent data = new Intent();
            data.setData(outputUri);
            setResult(RESULT_OK, data);
            finish();
        } else {
            ToastManager.getInstance().showToast("图片保存失败，请重试", Toast.LENGTH_SHORT);
        }
    }

    private boolean writePicture(Bitmap result) {
        // For a file Uri the parent folder is created first, since opening a file in a missing
        // folder fails; other schemes are left to their provider.
        if ("file".equals(outputUri.getScheme()) && outputUri.getPath() != null) {
            File parent = new File(outputUri.getPath()).getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
        }
        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(outputUri);
            // A null stream counts as a failed write.
            if (out == null) {
                return false;
            }
            // The picture is written as JPEG at quality 90, and compress's own result decides
            // success.
            return result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Logger.e(TAG, "write cut picture error:" + e.getMessage());
            return false;
        } finally {
            // The stream is closed on every path; an error while closing is only printed and does
            // not change the answer.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the picture under a centred frame of the output's shape (square when no size is given).
     * The picture always covers the frame: it starts at the smallest scale that does, can be
     * enlarged up to four times that, and is held inside the frame while dragged.
     */
    static class CropView extends View {
        private final Bitmap bitmap;
        private final int outputX;
        private final int outputY;
        private final Matrix matrix = new Matrix();
        private final RectF frame = new RectF();
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint maskPaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ScaleGestureDetector scaleDetector;
        /**
         * scale is view pixels per picture pixel; offsetX and offsetY are where the picture's
         * top-left corner sits in the view.
         */
        private float scale;
        private float minScale;
        private float offsetX;
        private float offsetY;
        /**
         * The last touch position, from which each move's drag distance is taken.
         */
        private float lastX;
        private float lastY;

        CropView(Context context, Bitmap bitmap, int outputX, int outputY) {
            super(context);
            this.bitmap = bitmap;
            this.outputX = outputX;
            this.outputY = outputY;
            maskPaint.setColor(Color.parseColor("#99000000"));
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            // The frame's stroke is 2 density-independent pixels wide.
            framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
        }

        /**
         * Width over height of the frame: outputX:outputY, or 1 when either is missing.
         */
        private float aspect() {
            // For example outputX 300 and outputY 200 give 1.5, a frame half again as wide as it
            // is tall.
            if (outputX > 0 && outputY > 0) {
                return outputX * 1f / outputY;
            }
            return 1f;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The frame takes 80% of the width, and if that makes it taller than 80% of the height
            // it is fitted to the height instead. For a 1000x1600 view with aspect 0.5: 800 wide
            // needs 1600 tall, over 1280, so the frame becomes 640x1280.
            float frameW = w * 0.8f;
            float frameH = frameW / aspect();
            if (frameH > h * 0.8f) {
                frameH = h * 0.8f;
                frameW = frameH * aspect();
            }
            frame.set((w - frameW) / 2f, (h - frameH) / 2f, (w + frameW) / 2f, (h + frameH) / 2f);
            // The larger ratio makes both sides cover the frame. A 1000x500 picture under an
            // 800x800 frame gets max(0.8, 1.6) = 1.6, so it is drawn 1600x800 and centred on the
            // frame.
            minScale = Math.max(frameW / bitmap.getWidth(), frameH / bitmap.getHeight());
            // Every size change resets the view to this starting fit, dropping any earlier pan or
            // zoom.
            scale = minScale;
            offsetX = frame.centerX() - bitmap.getWidth() * scale / 2f;
            offsetY = frame.centerY() - bitmap.getHeight() * scale / 2f;
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector sees every event first, so a pinch is tracked even while the switch
            // below handles the same event.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging applies only to one finger outside a pinch, so the zoom's own
                    // offset change is not added to. The last position is still updated, so a drag
                    // that follows a pinch does not jump.
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        offsetX += event.getX() - lastX;
                        offsetY += event.getY() - lastY;
                        keepFrameCovered();
                        invalidate();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // The finger left down becomes the drag's anchor.
                    int index = event.getActionIndex() == 0 ? 1 : 0;
                    // With two fingers, index picks whichever of pointers 0 and 1 did not lift.
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                    break;
                default:
                    break;
            }
            return true;
        }

        private void zoom(float factor, float focusX, float focusY) {
            // The scale stays between minScale and four times minScale. With minScale 1.6, scale
            // 6.0 and factor 1.2, 7.2 is cut to 6.4 and applied is 6.4 / 6.0.
            float newScale = Math.max(minScale, Math.min(scale * factor, minScale * 4f));
            float applied = newScale / scale;
            // The picture point under the pinch's focus stays put: its distance from the focus is
            // scaled by the same factor as the picture.
            offsetX = focusX - (focusX - offsetX) * applied;
            offsetY = focusY - (focusY - offsetY) * applied;
            scale = newScale;
            keepFrameCovered();
            invalidate();
        }

        private void keepFrameCovered() {
            float w = bitmap.getWidth() * scale;
            float h = bitmap.getHeight() * scale;
            // The offset may be no more than the frame's left edge and no less than its right edge
            // minus the picture's width, so no gap opens inside the frame. A frame from 100 to 900
            // and a 1600-wide picture allow offsetX from -700 to 100; minScale guarantees this
            // range is never empty.
            offsetX = Math.min(frame.left, Math.max(offsetX, frame.right - w));
            offsetY = Math.min(frame.top, Math.max(offsetY, frame.bottom - h));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Scale then translate, so a view point is picture point times scale plus offset, the
            // same mapping that cut inverts.
            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postTranslate(offsetX, offsetY);
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
            int w = getWidth();
            int h = getHeight();
            // Four rectangles darken the top, the bottom and the two sides of the frame without
            // overlapping one another.
            canvas.drawRect(0, 0, w, frame.top, maskPaint);
            canvas.drawRect(0, frame.bottom, w, h, maskPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
            canvas.drawRect(frame.right, frame.top, w, frame.bottom, maskPaint);
            canvas.drawRect(frame, framePaint);
        }

        /**
         * The part of the picture inside the frame, scaled to outputX x outputY when both are set.
         * Before the view has a size, the centred part of the frame's shape is taken.
         */
        Bitmap cut() {
            Rect src = new Rect();
            // Before onSizeChanged there is no frame, so the centred part of the frame's shape is
            // taken. A 1000x800 picture with aspect 1.5 gives ch = 667, which fits, so src is 0,66
            // to 1000,733.
            if (frame.isEmpty() || scale <= 0) {
                int bw = bitmap.getWidth();
                int bh = bitmap.getHeight();
                int cw = bw;
                int ch = Math.round(bw / aspect());
                if (ch > bh) {
                    ch = bh;
                    cw = Math.round(bh * aspect());
                }
                src.set((bw - cw) / 2, (bh - ch) / 2, (bw - cw) / 2 + cw, (bh - ch) / 2 + ch);
            } else {
                // Each frame edge is mapped back with (view − offset) / scale. Frame left 100,
                // offsetX -700 and scale 1.6 give picture x 500.
                src.set(Math.round((frame.left - offsetX) / scale), Math.round((frame.top - offsetY) / scale),
                        Math.round((frame.right - offsetX) / scale), Math.round((frame.bottom - offsetY) / scale));
                // This trims rounding that reaches past the picture's edges.
                src.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            // An empty region yields null, which saveCut reports as a failed save.
            if (src.width() <= 0 || src.height() <= 0) {
                return null;
            }
            Bitmap part = Bitmap.createBitmap(bitmap, src.left, src.top, src.width(), src.height());
            if (outputX > 0 && outputY > 0) {
                // With both sizes set, the part is scaled with filtering to exactly outputX x
                // outputY; otherwise it keeps the picture's own resolution.
                return Bitmap.createScaledBitmap(part, outputX, outputY, true);
            }
            return part;
        }
    }
}
