package im.crisp.client.internal.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.internal.targets.ImageDrawableTarget;
import im.crisp.client.internal.scheduling.ResourceUtils;

import java.lang.ref.WeakReference;

/**
 * Advanced image view with zoom capabilities.
 */
public final class ZoomImageView extends AppCompatImageView {

    private static final int ALIGN_HORIZONTAL = 0;
    private static final int ALIGN_VERTICAL = 1;
    /**
     * Static and lazily set on first construction, so every instance shares the pixel value from
     * the first context's density.
     */
    private static int bottomInset;
    /**
     * Upper bound on a zoomed bitmap's allocation; a zoom step whose scaled copy reaches this size
     * is dropped and the view keeps its current scale.
     */
    private static final long MAX_BITMAP_BYTES = 64 * 1000 * 1000;

    private RequestManager requestManager;
    private ImageDrawableTarget target;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private Bitmap bitmap;
    private int bitmapWidth, bitmapHeight, viewWidth, viewHeight, availableHeight;
    private float currentScale, fitScale, minScale, maxScale;
    private float offsetX, offsetY;
    private boolean scrollEnabled, loaded;
    private int alignment;

    private String imageUrl;
    private WeakReference<ZoomListener> listener;
    private int position;

    public ZoomImageView(@NonNull Context context) {
        super(context);
        initialize(context);
    }

    public ZoomImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ZoomImageView(@NonNull Context context, @Nullable AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(@NonNull Context context) {
        // The bottom inset is computed once and shared by all instances
        if (bottomInset == 0) {
            bottomInset = ResourceUtils.dpToPx(context, 98);
        }
        requestManager = Glide.with(context);
        target = new ImageDrawableTarget(this);
        setScaleType(ScaleType.MATRIX);
        setupGestureDetectors(context);
    }

    private void setupGestureDetectors(@NonNull Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new ScrollListener());
    }

    /**
     * Reset the underlying image to null
     */
    public void reset() {
        requestManager.clear(target);
        target.resetTarget();
        loaded = false;
        // Ensure onMeasure will be called
        requestLayout();
    }

    /**
     * Fit image within visible area with transparent margins
     */
    public void fitToScreen() {
        scrollEnabled = false;
        updateTouchListener();
        // The bitmap is rescaled to fitScale and centered within the width and the area above the
        // bottom inset, e.g. view 1000x2000, inset 200, bitmap 2000x1000 gives scale 0.5, offsetX
        // 0 and offsetY 650.
        currentScale = fitScale;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(currentScale, currentScale);
        Bitmap scaledBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmapWidth, bitmapHeight, scaleMatrix, false);
        setImageBitmap(scaledBitmap);
        // We center the bitmap manually
        offsetX = (viewWidth - currentScale * bitmapWidth) / 2;
        offsetY = (availableHeight - currentScale * bitmapHeight) / 2;
        Matrix translateMatrix = new Matrix();
        translateMatrix.setTranslate(offsetX, offsetY);
        setImageMatrix(translateMatrix);
        loaded = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // We reload here upon new measure (onMeasure will be called after reset)
        if (imageUrl != null && !loaded) {
            // Only loads while not yet loaded, so each reset triggers exactly one new request on
            // the next measure.
            requestManager.load(imageUrl).into(target);
        }
    }

    /**
     * Set the bitmap to use in this preview
     *
     * @param bitmap Bitmap to set
     */
    public void setBitmap(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
        loaded = true;
        // Relies on the view having been measured, since the fit scale is derived from the
        // measured size; the fit must run before notifyOffset, which reads fitScale and
        // availableHeight.
        computeFitScale();
        fitToScreen();
        notifyOffset();
    }

    /**
     * Set the drawable to use in this preview
     *
     * @param drawable Drawable to set
     */
    public void setDrawable(@NonNull Drawable drawable) {
        // Note we don't support zooming/panning with drawables
        setImageDrawable(drawable);
        loaded = true;
    }

    /**
     * Resetting clears any previous request and forces a layout pass, which starts loading the new
     * URL in onMeasure.
     */
    void setImageURL(String url) {
        imageUrl = url;
        reset();
    }

    void setListener(ZoomListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    void setPosition(int position) {
        this.position = position;
    }

    private void computeFitScale() {
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        availableHeight = viewHeight - bottomInset;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        // The smaller ratio keeps the whole bitmap inside the view width and the height above the
        // bottom inset.
        fitScale = Math.min((float) viewWidth / bitmapWidth,
                (float) availableHeight / bitmapHeight);
        // Zoom/Scroll is only enabled if the image had to be downscaled to fit
        if (fitScale < 1.0f) {
            float horizontalScale = (float) viewWidth / bitmapWidth;
            // minScale uses the full view height rather than the available height, so the smallest
            // zoom fills one axis of the whole view.
            minScale = Math.min(horizontalScale, (float) viewHeight / bitmapHeight);
            // We scroll horizontally if the minimum scale factor maximizes horizontally
            alignment = minScale == horizontalScale ? ALIGN_HORIZONTAL : ALIGN_VERTICAL;
            // maxScale is the factor at which the bitmap reaches its original size on its larger
            // relative axis, e.g. bitmap 4000x2000 in view 1000x2000 gives 4.
            maxScale = Math.max((float) bitmapWidth / viewWidth, (float) bitmapHeight / viewHeight);
        }
    }

    /**
     * Scales from the original bitmap each time rather than the currently shown copy, so repeated
     * zooms don't accumulate resampling loss.
     */
    private void zoomAt(float scaleFactor, float focusX, float focusY) {
        Matrix matrix = new Matrix();
        matrix.setScale(scaleFactor, scaleFactor);
        // We ignore the new bitmap if it would be too large, before allocating it
        if (bitmap.getByteCount() * scaleFactor * scaleFactor < MAX_BITMAP_BYTES) {
            Bitmap scaledBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
            setImageBitmap(scaledBitmap);
            // We translate the matrix to make the bitmap scale around the pinch center
            int focusOffsetX = (int) (focusX - offsetX);
            int focusOffsetY = (int) (focusY - offsetY);
            // Keeps the bitmap point under the pinch focus fixed: the focus offset is rescaled
            // from the current scale to the new one and the difference is subtracted from the
            // offset.
            float translateX = offsetX
                    - ((int) (focusOffsetX / currentScale * scaleFactor) - focusOffsetX);
            float translateY = offsetY
                    - ((int) (focusOffsetY / currentScale * scaleFactor) - focusOffsetY);
            int scaledBitmapWidth = (int) (bitmapWidth * scaleFactor);
            int scaledBitmapHeight = (int) (bitmapHeight * scaleFactor);
            // We ensure the zoomed bitmap doesn't leave any margin on the freely scrolling axis
            switch (alignment) {
                case ALIGN_HORIZONTAL:
                    float minOffsetX = viewWidth - scaledBitmapWidth;
                    if (translateX < minOffsetX) {
                        translateX = minOffsetX;
                    } else if (translateX > 0) {
                        translateX = 0;
                    }
                    break;
                case ALIGN_VERTICAL: // it's always vertical if not horizontal
                    float minOffsetY = viewHeight - scaledBitmapHeight;
                    if (translateY < minOffsetY) {
                        translateY = minOffsetY;
                    } else if (translateY > 0) {
                        translateY = 0;
                    }
                    break;
            }
            Matrix translateMatrix = new Matrix();
            translateMatrix.setTranslate(translateX, translateY);
            setImageMatrix(translateMatrix);
            currentScale = scaleFactor;
            offsetX = translateX;
            offsetY = translateY;
        }
    }

    private void scrollBy(float distanceX, float distanceY) {
        float translateX = offsetX - distanceX;
        float translateY = offsetY - distanceY;
        int scaledBitmapWidth = (int) (bitmapWidth * currentScale);
        int scaledBitmapHeight = (int) (bitmapHeight * currentScale);
        // When the scaled bitmap covers an axis, the offset stays between viewSize - scaledSize
        // and 0 so no margin shows; when it is smaller, the offset stays between 0 and viewSize -
        // scaledSize so the bitmap never leaves the view.
        if (scaledBitmapWidth >= viewWidth) {
            if (translateX >= 0) {
                translateX = 0;
            } else if (translateX < viewWidth - scaledBitmapWidth) {
                translateX = viewWidth - scaledBitmapWidth;
            }
        } else {
            if (translateX <= 0) {
                translateX = 0;
            } else if (translateX > viewWidth - scaledBitmapWidth) {
                translateX = viewWidth - scaledBitmapWidth;
            }
        }
        if (scaledBitmapHeight >= viewHeight) {
            if (translateY >= 0) {
                translateY = 0;
            } else if (translateY < viewHeight - scaledBitmapHeight) {
                translateY = viewHeight - scaledBitmapHeight;
            }
        } else {
            if (translateY <= 0) {
                translateY = 0;
            } else if (translateY > viewHeight - scaledBitmapHeight) {
                translateY = viewHeight - scaledBitmapHeight;
            }
        }
        Matrix translateMatrix = new Matrix();
        translateMatrix.setTranslate(translateX, translateY);
        setImageMatrix(translateMatrix);
        offsetX = translateX;
        offsetY = translateY;
    }

    private void updateTouchListener() {
        // Touch handling is only installed for images that had to be downscaled; the scale
        // detector always runs, while scrolling is fed only after a zoom has started.
        if (fitScale < 1.0f) {
            setOnTouchListener((v, event) -> {
                boolean result = scaleDetector.onTouchEvent(event);
                if (scrollEnabled) {
                    result |= gestureDetector.onTouchEvent(event);
                }
                return result;
            });
        } else {
            setOnTouchListener(null);
        }
    }

    private void notifyZoomStarted() {
        // Scrolling stays off until the first pinch, and fitToScreen turns it off again.
        scrollEnabled = true;
        updateTouchListener();
        ZoomListener l = listener.get();
        if (l != null) {
            l.onZoomStarted(this);
        }
    }

    private void notifyOffset() {
        ZoomListener l = listener.get();
        if (l != null) {
            // Reports the bottom edge of the fitted, vertically centered bitmap, e.g. available
            // height 1800 and fitted height 1000 give 1000 + 400 = 1400.
            l.onOffsetChanged(position, (int) (bitmapHeight * fitScale +
                    (availableHeight - (bitmapHeight * fitScale)) / 2));
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!scrollEnabled) {
                notifyZoomStarted();
            }
            float scaleFactor = currentScale * detector.getScaleFactor();
            // Don't let the object get too small or too large
            scaleFactor = Math.max(minScale, Math.min(scaleFactor, maxScale));
            zoomAt(scaleFactor, detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class ScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            scrollBy(distanceX, distanceY);
            return true;
        }
    }

    public interface ZoomListener {

        /**
         * Called when the image starts being zoomed, after which scrolling is enabled.
         *
         * @param view View that is now zoomed in
         */
        void onZoomStarted(@NonNull ZoomImageView view);

        /**
         * Called when the view gets its bitmap and becomes fit to the screen
         *
         * @param pos    position of the view within the gallery
         * @param offset original offset of the view within the gallery
         */
        void onOffsetChanged(int pos, int offset);

    }

}
