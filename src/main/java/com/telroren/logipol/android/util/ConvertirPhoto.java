package com.telroren.logipol.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Conversion des photos (appareil ou galerie) au format envoyé au serveur : png d'au plus
 * 1024x1280 remis à l'endroit selon l'EXIF, puis encodé en base64 comme les autres images de l'API
 * ("data:image/png;base64,...", voir WebAppInterface et FicheDescriptiveSignatureAgentActivity).
 */
public class ConvertirPhoto {

    private static final int LARGEUR_MAX = 1024;
    private static final int HAUTEUR_MAX = 1280;
    private static final String PREFIXE = "data:image/png;base64,";

    /**
     * Le contenu de l'Uri est d'abord copié à côté de dest, car l'Uri peut désigner dest lui-même.
     * En cas d'échec dest est supprimé, les appelants testant son existence.
     */
    public void convertPhoto(Context context, Uri src, File dest) {
        File copie = new File(dest.getParentFile(), "copie_" + dest.getName());
        try (InputStream is = context.getContentResolver().openInputStream(src);
             FileOutputStream fos = new FileOutputStream(copie)) {
            byte[] donnees = new byte[8192];
            int nombreLus;
            while ((nombreLus = is.read(donnees)) > 0) {
                fos.write(donnees, 0, nombreLus);
            }
            is.close();
            fos.close();
            convertPhoto(copie, dest);
        } catch (IOException e) {
            e.printStackTrace();
            dest.delete();
        }
        copie.delete();
    }

    /**
     * src et dest peuvent être le même fichier. L'image est réduite pour tenir dans 1024x1280 en
     * gardant ses proportions, puis tournée selon l'EXIF (après réduction, comme dans
     * WebAppInterface). Une image illisible supprime dest.
     */
    public void convertPhoto(File src, File dest) {
        try {
            byte[] octets = FileUtil.getBytes(src);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(octets, 0, octets.length, options);
            double ratio = Math.min(1.0, Math.min(LARGEUR_MAX * 1.0 / options.outWidth, HAUTEUR_MAX * 1.0 / options.outHeight));
            // Sous-échantillonnage au décodage (puissance de 2) sans descendre sous la taille finale
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (options.inSampleSize * 2 <= 1 / ratio) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(octets, 0, octets.length, options);
            if (bitmap == null) {
                dest.delete();
                return;
            }
            int orientation = new ExifInterface(src.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            float echelle = (float) Math.min(1.0, Math.min(LARGEUR_MAX * 1.0 / bitmap.getWidth(), HAUTEUR_MAX * 1.0 / bitmap.getHeight()));
            matrix.postScale(echelle, echelle);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            FileOutputStream fos = new FileOutputStream(dest);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            dest.delete();
        }
    }

    /**
     * Contenu du fichier en base64 (Base64.DEFAULT) précédé du préfixe png, tel qu'écrit dans les
     * fichiers *_code.txt puis envoyé comme "contenu" du document.
     */
    public String encodePhoto(File photo) throws IOException {
        return PREFIXE + Base64.encodeToString(FileUtil.getBytes(photo), Base64.DEFAULT);
    }

    /**
     * Accepte le base64 nu comme la forme "data:image/png;base64,..." envoyée par l'application.
     */
    public static byte[] base64ToByteArray(String base64) {
        return Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
    }

    /**
     * null si les octets décodés ne sont pas une image.
     */
    public static Bitmap base64ToBitmap(String base64) {
        byte[] octets = base64ToByteArray(base64);
        return BitmapFactory.decodeByteArray(octets, 0, octets.length);
    }

    /**
     * null si le fichier est absent (Cache.getFile) ou n'est pas une image.
     */
    public static Bitmap getBitmapFromFile(File fichier) {
        return fichier == null ? null : BitmapFactory.decodeFile(fichier.getAbsolutePath());
    }
}
