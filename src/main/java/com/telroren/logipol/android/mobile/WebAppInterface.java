/*
 * Object exposed to the page's JavaScript that provides the value in Constants.IMEI, toasts, the
 * settings screen, the current GPS position as JSON, and photos. Constructing it replaces the
 * shared Gps in Constants, which callGPS then reads. A photo request hands a RemontePhoto to the
 * shared AppareilPhoto. When its onPhoto is called, it reads the picture file, fits it within
 * 1024x1280, applies the EXIF rotation, encodes it as a PNG data URI and calls the page's
 * sendPhoto with the id the page supplied.
 */
package com.telroren.logipol.android.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.telroren.logipol.android.util.AppareilPhoto;
import com.telroren.logipol.android.util.CameraTelrorenCalback;
import com.telroren.logipol.android.util.Gps;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface
{
    private static final String TAG = "LOGIPOL_V5_WEB_INT";
    Context context;
    WebView webViewLogipol;

    WebAppInterface(Context context , WebView webViewLogipol )
    {
        this.context = context;
        this.webViewLogipol = webViewLogipol;

        // Only one Gps lives in Constants: any previous one, for example from an earlier activity
        // instance, gets arrete() before the new one replaces it.
        if (Constants.gps != null) Constants.gps.arrete();
        Constants.gps = new Gps(this.context);
    }

    @JavascriptInterface
    public String getIMEI()
    {
        return Constants.IMEI;
    }

    @JavascriptInterface
    public void showToast(String toast)
    {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void ouvrePageParametres()
    {
        Toast.makeText(context, "Ouvre la page des parametres", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(context, ParametresActivity.class);
        // context is the activity that created this object, so no NEW_TASK flag is added here.
        context.startActivity(intent);
    }

    @JavascriptInterface
    public String callGPS()
    {


        JSONObject jsonObject = new JSONObject();
        try
        {
            // Returns {"disponible":true,"latitude":<lat>,"longitude":<lon>,"altitude":<alt>} or
            // {"disponible":false}; if a put throws, the fields added so far are returned.
            if (Constants.gps.estDisponible())
            {
                jsonObject.put("disponible", true);
                jsonObject.put("latitude", Constants.gps.getLatitude());
                jsonObject.put("longitude", Constants.gps.getLongitude());
                jsonObject.put("altitude", Constants.gps.getAltitude());
            } else
            {
                jsonObject.put("disponible", false);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    @JavascriptInterface
    public void prendrePhotoAndroid(String idOtv)
    {
        AppareilPhoto apn = Constants.apn;
        // If the camera is not available, nothing happens and the page never gets sendPhoto for
        // this id.
        if (apn.estDisponible())
        {
            RemontePhoto remontePhoto = new RemontePhoto(idOtv);
            // The path must match the one onPhoto reads, and the 1 matches the request code that
            // onActivityResult checks.
            apn.prendrePhoto((Constants.DIR_TEMP + "/photo.png"),remontePhoto,1);
        }
    }

    protected class RemontePhoto implements CameraTelrorenCalback
    {
        /**
         * The id supplied by the page, echoed back so the page can match the photo to its request.
         */
        String  idOtv;

        public RemontePhoto(String idOtv)
        {
           this.idOtv = idOtv;
        }

        @Override
        public void onPhoto()
        {
            String strRetour = null;
            try
            {
                String fileName = (Constants.DIR_TEMP + "/photo.png");

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Bitmap bitmap = null;

                try (FileInputStream fis = new FileInputStream(fileName))
                {
                    bitmap = BitmapFactory.decodeStream(fis, null, options);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }

                // A missing or undecodable file ends here silently, and the page receives nothing.
                if (bitmap == null)
                {
                    return;
                }

                if (bitmap.getHeight() > 1280 || bitmap.getWidth() > 1024)
                {
                    // scale down to fit within 1024x1280, keeping the aspect ratio
                    double widthScale = 1024* 1.0 / bitmap.getWidth();
                    double heightScale = 1280* 1.0/ bitmap.getHeight();

                    // Taking the smaller factor makes both sides fit. A 3000x4000 photo gives
                    // 0.341 and 0.32, so 0.32 yields 960x1280.
                    double dImageRatio = Math.min(widthScale,heightScale);

                    // The cast truncates, so a side can come out up to one pixel short of the
                    // exact product.
                    int newWidth  = (int)(bitmap.getWidth() * dImageRatio);
                    int newHeight = (int)(bitmap.getHeight()* dImageRatio);

                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                    bitmap = scaledBitmap;
                }

                // EXIF is read from the file because the decoded Bitmap carries no orientation
                // metadata; values other than the three rotations leave the image as it is.
                ExifInterface exif = new ExifInterface(fileName);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                switch (orientation)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = rotateImage(bitmap, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = rotateImage(bitmap, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = rotateImage(bitmap, 270);
                        break;
                }

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byte_arr = stream.toByteArray();

                // DEFAULT inserts a line break every 76 characters.
                String encodedString = Base64.encodeToString(byte_arr, Base64.DEFAULT);

                strRetour = "data:image/png;base64,"+ encodedString;

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if (strRetour != null)
            {
                // Those line breaks would end the single-quoted JavaScript literal below, so each
                // is replaced by the marker <cr>. Base64 text itself has no quotes, and the id is
                // escaped by JSONObject.quote.
                String fileContent = strRetour.replaceAll("\n", "<cr>");
                String commandToExecute = "sendPhoto(" + JSONObject.quote(idOtv) + ",'" + fileContent +"');";

                webViewLogipol.evaluateJavascript(commandToExecute, new ValueCallback<String>()
                {
                    @Override
                    public void onReceiveValue(String response)
                    {

                        // Logs the JSON-encoded value the script returns, which is "null" when
                        // sendPhoto returns nothing.
                        Log.d(TAG,response);
                    }
                });

            }
        }

        /**
         * Builds a new bitmap through the rotation matrix with filtering; for 90 or 270 the width
         * and height swap.
         */
        public Bitmap rotateImage(Bitmap source, float angle) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                    matrix, true);
        }
    }
}
