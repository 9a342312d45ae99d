package com.telroren.logipol.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * Outils de manipulation des images de signature
 */
public class PhotoToolkit {

    /**
     * Dessine la vue (fond compris) dans un nouveau bitmap de la taille donnée, en gardant la
     * transparence là où la vue ne dessine rien.
     */
    public static Bitmap loadBitmapFromView(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Passe l'image en noir et blanc pur. Elle est d'abord posée sur un fond blanc, pour que les
     * zones transparentes d'une signature deviennent blanches ; chaque pixel dont la luminance est
     * sous la moitié devient noir, les autres blancs.
     */
    public static Bitmap bmpToMonochrome(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap bmpMonochrome = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpMonochrome);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        int[] pixels = new int[width * height];
        bmpMonochrome.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int luminance = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
            pixels[i] = luminance < 128 ? Color.BLACK : Color.WHITE;
        }
        bmpMonochrome.setPixels(pixels, 0, width, 0, 0, width, height);
        return bmpMonochrome;
    }
}
