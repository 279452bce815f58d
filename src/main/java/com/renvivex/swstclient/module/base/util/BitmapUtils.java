package com.renvivex.swstclient.module.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import app.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * some bitmap utils
 */
public class BitmapUtils {
    /**
     * Long and short side caps shared by decodeSampledBitmap and calculateInSampleSize. A decoded
     * image is sized relative to 1920x1080.
     */
    private static final float MAX_WIDTH = 1920f;
    private static final float MAX_HEIGHT = 1080f;
    /**
     * Lower bound for a decoded side. decodeSampledBitmap lowers the sample size so a side of at
     * least 480 px still decodes to at least 480 px.
     */
    private static final int MIN_DIMENSION = 480;
    /**
     * bitmap use cache
     */
    private static final Map<String, SoftReference<Bitmap>> bitmapCache = new HashMap<>();

    /**
     * clear glide cache
     */
    public static void clearGlideCache() {
        com.bumptech.glide.Glide.get(AppContext.getInstance().getContext()).clearMemory();
    }

    /**
     * save bitmap
     * @param bm bitmap object
     * @param imagePath save path
     */
    public static void saveBitmap(Bitmap bm, String imagePath) {
        // A null bitmap or path does nothing and creates no file.
        if (bm == null || imagePath == null) {
            return;
        }
        File f = new File(imagePath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            // JPEG at quality 100 has no alpha channel, so transparent pixels are not kept.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The stream is closed again in finally. A second close on a FileOutputStream has no
            // effect.
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * create a solid color bitmap
     *
     * @param width specifies the width, unit pixel
     * @param height specifies the height, unit pixel
     * @param color specifies the color, int type
     * @return bitmap object
     */
    public static Bitmap createSolidBitmap(int width, int height, int color) {
        // width * height must be positive and fit in an int. createBitmap throws for a zero side.
        int[] argb = new int[width * height];
        int i;
        int count = 0;
        for (i = 0; i < height; i++) {
            int j;
            for (j = 0; j < width; j++) {
                argb[count++] = color;
            }
        }
        // RGB_565 has no alpha, so the alpha byte of color does not show.
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.RGB_565);
    }

    /**
     * create video thumbnail
     *
     * @param videoPath  video file path
     * @param targetSize thumbnail size
     * @param useCache   is use cache
     * @return video thumbnail bitmap
     */
    private static Bitmap createVideoThumbnail(String videoPath, int targetSize, boolean useCache) {
        Bitmap bitmap = null;
        // The retriever is always released in finally, whether or not a frame was read.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // May return null when no frame can be read. The null is carried on to the cache and
            // to the caller.
            bitmap = retriever.getFrameAtTime();
            //Scale to specified size
            if (bitmap != null && bitmap.getWidth() > targetSize && bitmap.getHeight() > targetSize) {
                float widthHeightScale = ((bitmap.getWidth() < bitmap.getHeight()) ? bitmap.getWidth() : bitmap.getHeight()) / (float) targetSize;
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / widthHeightScale), (int) (bitmap.getHeight() / widthHeightScale),
                        false);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            // After an OutOfMemoryError the result is null. A RuntimeException keeps whatever
            // bitmap was already assigned.
            bitmap = null;
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                ex.printStackTrace();
            }
        }
        // A null result is cached too. loadBitmap treats a null referent as a miss and tries
        // again.
        if (useCache) {
            bitmapCache.put(videoPath, new SoftReference<>(bitmap));
        }
        return bitmap;
    }

    /**
     * Decoded bitmap, with sampling, reduce memory
     *
     * @param path     bitmap file path
     * @param maxWidth max width
     * @param maxHeight max height
     * @return 被解码的Bitmap对象
     */
    public static Bitmap decodeSampledBitmap(String path,
                                             int maxWidth, int maxHeight) {
        // Just decode
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads bounds only, with no pixel memory. If the file cannot be read, outWidth and
        // outHeight are -1, the ratios go negative and the clamp below sets 1.
        BitmapFactory.decodeFile(path, options);
        // Calculate in sample
        int sampleSize = 1;
        // Example: a 4000x3000 file with max 1920x1080 gives round(2.08)=2 and round(2.78)=3. The
        // larger ratio, 3, is used.
        int tempWidth = Math.round((float) options.outWidth / (float) maxWidth);
        int tempHeight = Math.round((float) options.outHeight / (float) maxHeight);
        if (tempHeight >= tempWidth) {
            sampleSize = tempHeight;
        } else {
            sampleSize = tempWidth;
        }
        if (sampleSize < 1) {
            sampleSize = 1;
        }
        //Control the sampling rate for specific pictures
        int adjustedSize = sampleSize;
        // Example: 1200x900 with max 600x600 starts at 2. 1200/2=600 passes, but 900/2=450 < 480,
        // so the height check below resets adjustedSize to 900/480=1.
        if (options.outWidth / sampleSize < MIN_DIMENSION) {
            int min = options.outWidth / MIN_DIMENSION;
            adjustedSize = (min >= 1) ? min : 1;
        }
        // Runs after the width check and replaces its result, so the height decides when both
        // sides are short.
        if (options.outHeight / adjustedSize < MIN_DIMENSION) {
            int min = options.outHeight / MIN_DIMENSION;
            adjustedSize = (min >= 1) ? min : 1;
        }
        // Keep the original sample size only when the adjusted one still leaves both sides too large
        if (!(((float) (options.outWidth / adjustedSize)) > MAX_WIDTH
                && ((float) (options.outHeight / adjustedSize)) > MAX_HEIGHT)) {
            // In the 1200x900 example, 1200/1 is not above 1920, so the adjusted size 1 is used.
            sampleSize = adjustedSize;
        }
        // The decoder may round a non-power-of-two inSampleSize down to a power of two.
        options.inSampleSize = (sampleSize <= 1 ? 1 : sampleSize);
        // Decoding bitmap
        options.inJustDecodeBounds = false;
        // inPurgeable and inInputShareable are ignored from Android Lollipop onward.
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inDither = false;
        // RGB_565 uses half the memory of ARGB_8888 and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap tempBitmap = null;
        try {
            tempBitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError error) {
            // fall back to the placeholder below
        }
        // Never returns null. A failed decode or OOM yields a 1x1 ARGB_8888 bitmap, which callers
        // can detect only by its size.
        if (tempBitmap == null) {
            tempBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return tempBitmap;
    }

    /**
     * Get bitmap objects from a cache
     *
     * @param path bitmap file path
     * @return bitmap object
     */
    public static Bitmap getCachedBitmap(String path) {
        Bitmap bitmap = null;
        if (bitmapCache.containsKey(path)) {
            // Returns null when the path was never cached or its bitmap has been garbage
            // collected.
            bitmap = bitmapCache.get(path).get();
        }
        return bitmap;
    }

    /**
     * Generate a matrix of Bitmaps centered in a View
     * @param bitmap bitmap object
     * @param vWidth VIEW_WIDTH
     * @param vHeight VIEW_HEIGHT
     * @return matrix object
     */
    public static Matrix getCenterMatrix(Bitmap bitmap, float vWidth, float vHeight) {
        Matrix matrix = new Matrix();
        if (bitmap == null) {
            return matrix;
        }
        // The smaller of the two ratios fits the whole bitmap inside the view. Example: 200x100 in
        // 400x400 gives 2 against 4, so scale 2 is used. The bitmap is drawn at 400x200 and
        // translated by (0,100).
        float scale = vWidth / bitmap.getWidth();
        float scale2 = vHeight / bitmap.getHeight();
        if (!(scale < scale2)) {
            scale = scale2;
        }
        matrix.postScale(scale, scale);
        matrix.postTranslate((vWidth - (((float) bitmap.getWidth()) * scale)) / 2f,
                (vHeight - (((float) bitmap.getHeight()) * scale)) / 2f);
        return matrix;
    }

    /**
     * Calculated Bitmap display area centered
     *
     * @param width bitmap width
     * @param height bitmap height
     * @param vWidth VIEW_WIDTH
     * @param vHeight VIEW_HEIGHT
     * @return the rect of center
     */
    public static Rect calcCenterRect(int width, int height, float vWidth, float vHeight) {
        Rect rect = new Rect();
        // Same fit rule as getCenterMatrix. Example: 200x100 in 400x400 gives the rect
        // (0,100,400,300). Right and bottom mirror left and top.
        float scale = vWidth / ((float) width);
        float scale2 = vHeight / ((float) height);
        if (!(scale < scale2)) {
            scale = scale2;
        }
        rect.left = (int) ((vWidth - (((float) width) * scale)) / 2f);
        rect.top = (int) ((vHeight - (((float) height) * scale)) / 2f);
        rect.right = (int) (vWidth - (float) rect.left);
        rect.bottom = (int) (vHeight - (float) rect.top);
        return rect;
    }

    /**
     * get Exif rotation
     * @param filePath file path
     * @return exif rotation
     */
    public static int getExifRotation(String filePath) {
        int rotate = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
            // Flip and transpose orientations, and a missing tag, all give 0.
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotate = 90;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotate = 180;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotate = 270;
            }
        } catch (IOException e) {
            // An unreadable file gives 0.
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Get the scale of the image size and the screen size
     *
     * @param drawable 图像
     * @param vWidth VIEW_WIDTH
     * @param vHeight VIEW_HEIGHT
     * @return the scale of one bitmap compare to current view
     */
    public static float getDrawableScale(Drawable drawable, float vWidth, float vHeight) {
        // The result depends only on the view's side ratio and on whether the drawable is taller
        // than wide. Square drawables count as landscape.
        if (drawable == null) {
            return 0;
        }
        int iWidth = drawable.getIntrinsicWidth();
        int iHeight = drawable.getIntrinsicHeight();
        float phoneScale = vWidth / vHeight;
        float phoneScale2 = vHeight / vWidth;
        // Example: a 1080x1920 view gives 0.5625 and 1.778. A portrait drawable returns 0.5625 and
        // a landscape one returns 1.778.
        if (iHeight > iWidth) {
            if (vHeight > vWidth) {
                return Math.min(phoneScale, phoneScale2);
            } else {
                return Math.max(phoneScale, phoneScale2);
            }
        } else {
            if (vHeight > vWidth) {
                return Math.max(phoneScale, phoneScale2);
            } else {
                return Math.min(phoneScale, phoneScale2);
            }
        }
    }

    /**
     * 计算缩放比例
     *
     * @param options BitmapFactory.Options
     * @return inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options) {
        float reqWidth = MAX_WIDTH;
        float reqHeight = MAX_HEIGHT;
        // Ignores orientation. The longer side is checked against 1920 and the shorter against
        // 1080.
        int maxScale = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
        int minScale = options.outWidth < options.outHeight ? options.outWidth : options.outHeight;
        int scale = 1;
        if (maxScale <= reqWidth && minScale <= reqHeight) {
            return scale;
        }
        // Example: 4000x3000 fails the check above, and scale steps up from 2 to 3 because
        // 4000/2=2000 > 1920. At 3 the short side is 3000/3=1000 ≤ 1080, so the result is 3.
        scale = 2;
        while (maxScale / scale > reqWidth) {
            scale++;
        }
        while (minScale / scale > reqHeight) {
            scale++;
        }

        return scale;
    }

    /**
     * load bitmap
     * @param path file path
     * @param targetSize target size
     * @param useCache is use cache
     * @return bitmap object
     */
    public synchronized static Bitmap loadBitmap(String path, int targetSize, boolean useCache) {
        // The method already holds the class lock, so the inner synchronized block re-enters the
        // same lock.
        Bitmap cached = useCache ? getCachedBitmap(path) : null;
        if (cached != null) {
            return cached;
        } else {
            synchronized (BitmapUtils.class) {
                return loadBitmapInternal(path, targetSize, useCache);
            }
        }
    }

    /**
     * load bitmap
     * @param path file path
     * @param targetSize target size
     * @param useCache is use cache
     * @return bitmap object
     */
    public static Bitmap loadBitmapInternal(String path, int targetSize, boolean useCache) {
        // Public and unsynchronized. It repeats the cache check so direct callers also get cache
        // hits.
        Bitmap cached = useCache ? getCachedBitmap(path) : null;
        if (cached != null) {
            return cached;
        } else {
            return BitmapUtils.createVideoThumbnail(path, targetSize, useCache);
        }
    }

    /**
     * check bitmap height gt width
     * @param path bitmap file path
     * @return is portrait
     */
    public static boolean isPortrait(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // An unreadable file gives -1 for both sides, so the result is false. Square images also
        // give false.
        return options.outHeight > options.outWidth;
    }

    /**
     * rotate bitmap
     * @param bitmap bitmap object
     * @param degree degree
     * @return bitmap
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        // Zero degrees or a null bitmap returns the argument unchanged and unrecycled.
        if (degree == 0 || bitmap == null) {
            return bitmap;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(degree);

        Bitmap rotatedBmp = null;
        try {
            rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // On any failure the original bitmap is returned still usable.
        if (rotatedBmp == null) {
            return bitmap;
        }

        // On success the input is recycled, so callers must use only the returned bitmap.
        bitmap.recycle();

        return rotatedBmp;
    }
}
