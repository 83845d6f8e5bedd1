/*
 * Checks ImageUtil's decoding and URL helpers under Robolectric. Red PNGs built in memory are
 * decoded from a file, a byte array and a platform drawable resource, and each must come out at
 * the requested size. The sample-size cases pin down the rule with worked numbers. An EXIF-tagged
 * JPEG checks rotation, and the extension helpers get URLs with queries, fragments and mixed case.
 * Each test runs after setUp has put the Robolectric application into the shared static context.
 */
package com.yy.base.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;

import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.view.RecycleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Sampled decoding from a file, a resource and bytes, and the url extension checks. */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
    private Application app;

    @Before
    public void setUp() {
        // The cache directory for the test files comes from this application. It is also stored in
        // RuntimeContext, so code that reads that static field finds the same application.
        app = RuntimeEnvironment.getApplication();
        RuntimeContext.sApplicationContext = app;
    }

    /**
     * Encodes a solid red w by h bitmap as a lossless PNG, which gives byte input of a known size.
     */
    private static byte[] png(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void decodesFileResourceAndBytesDownToTheTarget() throws Exception {
        ImageConfig config = ImageConfig.defaultImageConfig();
        int w = config.getImagePrecision().getWidth();
        int h = config.getImagePrecision().getHeight();
        // The file holds an image four times the default precision on each side, so it must be
        // sampled down to exactly that precision.
        File file = new File(app.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(w * 4, h * 4));
        }
        Bitmap fromFile = ImageUtil.decodeSampledBitmapFile(file.getPath(), config);
        assertEquals(w, fromFile.getWidth());
        assertEquals(h, fromFile.getHeight());
        // An empty path gives null rather than a bitmap.
        assertNull(ImageUtil.decodeSampledBitmapFile("", config));

        // Sampling 400x200 towards 100x100: the ratios 4 and 2 give 2. 80000 / 4 pixels is not
        // over twice 100x100, so the width halves to 200.
        Bitmap fromBytes = ImageUtil.decodeSampledBitmapFromByteArray(png(400, 200), 100, 100, null, null);
        assertEquals(200, fromBytes.getWidth());

        RecycleImageView view = new RecycleImageView(app);
        // The full config decodes the platform star drawable into the view, and the test reads it
        // back through getImageDrawableInner.
        ImageUtil.loadImageResource(android.R.drawable.btn_star_big_on, view, ImageConfig.fullImageConfig());
        BitmapDrawable shown = (BitmapDrawable) view.getImageDrawableInner();
        assertNotNull(shown.getBitmap());
        // the decoded resource is kept in the memory cache under its id and size
        assertSame(shown, ImageUtil.getBitmapDrawableFromResource(android.R.drawable.btn_star_big_on,
                ImageConfig.fullImageConfig()));
        // an unknown drawable name falls back to the blank resource
        ImageUtil.loadImageResource("no_such_drawable", view, ImageConfig.fullImageConfig(),
                android.R.drawable.btn_star_big_on);
        assertSame(shown, view.getImageDrawableInner());
    }

    @Test
    public void transposedPhotoTurnsAQuarter() throws Exception {
        Bitmap b = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        File file = new File(app.getCacheDir(), "transpose.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // ORIENTATION_TRANSPOSE is a mirror plus a quarter turn. So when the decoder's third
        // argument is true, an 80x40 picture must come back 40x80.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_TRANSPOSE));
        exif.saveAttributes();
        Bitmap turned = ImageUtil.decodeSampledBitmapFile(file.getPath(), ImageConfig.fullImageConfig(), true);
        assertEquals(40, turned.getWidth());
        assertEquals(80, turned.getHeight());
    }

    @Test
    public void sampleSizeRules() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = 4000;
        o.outHeight = 3000;
        // ratios 8 and 6: the smaller wins, as 12e6 / 36 pixels is under twice the requested 500x500
        assertEquals(6, ImageUtil.calculateInSampleSize(o, 500, 500));
        // Asking for the full size gives 1, which means no sampling.
        assertEquals(1, ImageUtil.calculateInSampleSize(o, 4000, 3000));
        // ratios 8 and 2: 4e6 / 4 pixels is over twice 500x500, so it goes on to 3
        o.outHeight = 1000;
        assertEquals(3, ImageUtil.calculateInSampleSize(o, 500, 500));
        // a side over 4096 after sampling raises the size even when the pixel cap is met
        o.outWidth = 9000;
        o.outHeight = 100;
        assertEquals(4, ImageUtil.calculateInSampleSize(o, 8000, 100));
        // The arguments are sample size, width and height. 9000 / 2 = 4500 is over 4096, while
        // 8000 / 3 is about 2667 and is not.
        assertTrue(ImageUtil.isBitmapOverSize(2, 9000, 10));
        assertFalse(ImageUtil.isBitmapOverSize(3, 8000, 10));
    }

    @Test
    public void extensionChecks() {
        // The query and fragment are dropped, and only the part after the last dot counts. So a
        // .tar.gz path gives gz, not png or jpg.
        assertEquals("gz", ImageUtil.getFileExtensionFromUrl("http://h/a.tar.gz?x=1.png#frag.jpg"));
        // A space in the name yields an empty extension.
        assertEquals("", ImageUtil.getFileExtensionFromUrl("http://h/a b.png"));
        // Matching ignores case and the query, even a query that asks for a webp format.
        assertTrue(ImageUtil.isJpg("http://h/a.JPEG?x-oss-process=image/format,webp"));
        assertTrue(ImageUtil.isHeif("/sdcard/a.HEIC"));
        assertTrue(ImageUtil.isGif("a.gif"));
        // A webp directory in the path does not make a .png URL count as WebP.
        assertFalse(ImageUtil.isWebPUrl("http://h/webp/a.png"));
        assertTrue(ImageUtil.isWebPAnim("http://h/anim/a.webp"));
        // Only the http and https schemes count, so file URLs do not.
        assertTrue(ImageUtil.isHttp("https://h/a.png"));
        assertFalse(ImageUtil.isHttp("file:///a.png"));
    }
}
