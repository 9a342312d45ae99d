/*
 * Robolectric tests of photo conversion, run in native graphics mode so Bitmap compress and decode
 * do real pixel work. ecrit writes a bitmap into a file in a temporary folder, and the tests run
 * ConvertirPhoto on it. One test checks resizing, EXIF rotation and PNG output written in place.
 * The other checks that encodePhoto followed by base64ToBitmap gives back the same pixels.
 */
package com.telroren.logipol.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Photos taken or picked in PrendrePhotoActivity, converted then encoded for the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertirPhotoTest {

    @Rule
    public TemporaryFolder dossier = new TemporaryFolder();

    /**
     * Quality 90 applies to JPEG and is ignored for PNG; the TemporaryFolder rule deletes the file
     * after each test.
     */
    private File ecrit(Bitmap bitmap, Bitmap.CompressFormat format, String nom) throws Exception {
        File f = dossier.newFile(nom);
        FileOutputStream fos = new FileOutputStream(f);
        bitmap.compress(format, 90, fos);
        fos.close();
        return f;
    }

    @Test
    public void convertPhotoReduitDansLeCadreTourneSelonExifEtEcritEnPng() throws Exception {
        // A 2000x1000 camera JPEG whose EXIF says "rotate 90": converted in place as for photo_v5.png.
        File photo = ecrit(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG, "photo_v5.png");
        // Only the EXIF orientation tag is changed, so any rotation in the output can only come
        // from that tag.
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // Source and target are the same file, so the JPEG is replaced by the converted image.
        new ConvertirPhoto().convertPhoto(photo, photo);

        byte[] octets = FileUtil.getBytes(photo);
        // Bytes 1 to 3 of a PNG signature read "PNG" in ASCII, so this proves the format was
        // changed, not just the name kept.
        assertEquals("PNG", new String(octets, 1, 3, "US-ASCII"));
        Bitmap resultat = BitmapFactory.decodeByteArray(octets, 0, octets.length);
        // The 2000x1000 image, turned 90 degrees, is 1000x2000; fitted so the long side is 1024,
        // the scale is 1024/2000 = 0.512, giving 512x1024.
        assertEquals(512, resultat.getWidth());
        assertEquals(1024, resultat.getHeight());
    }

    @Test
    public void encodePhotoPuisBase64ToBitmapRendLaMemeImage() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.setPixel(3, 4, Color.BLUE);
        File photo = ecrit(bitmap, Bitmap.CompressFormat.PNG, "photo.png");

        String code = new ConvertirPhoto().encodePhoto(photo);

        // base64ToBitmap is given the whole string, data-URI prefix included.
        assertTrue(code.startsWith("data:image/png;base64,"));
        Bitmap relu = ConvertirPhoto.base64ToBitmap(code);
        assertEquals(30, relu.getWidth());
        assertEquals(20, relu.getHeight());
        // PNG is lossless, so exact colours can be checked, and the single blue pixel at (3, 4)
        // shows that no rows or columns were shifted.
        assertEquals(Color.BLUE, relu.getPixel(3, 4));
        assertEquals(Color.RED, relu.getPixel(0, 0));
    }
}
