/*
 * Shows a live camera preview that decodes barcodes through ZXingScannerView and returns the first
 * decoded text to the calling activity. onCreate recolors the frame and the two buttons'
 * backgrounds with the app's colors, then registers this activity as the result handler and starts
 * the camera. onResume registers it again and restarts the camera, and onPause stops it.
 * handleResult puts the text under the "result" key with RESULT_OK and finishes, while the back
 * button finishes without setting a result.
 */
package com.telroren.logipol.android.util.scanQRCode;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.telroren.logipol.android.R;
import com.telroren.logipol.android.util.ColorResources;
import com.telroren.logipol.android.util.MobileToolkit;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeScanner extends AppCompatActivity  implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;
    private Button btnFlash;
    private Button btnRetour;
    private RelativeLayout layout_2;

    /**
     * Records the flash state last sent to the scanner view; it starts false and is never read
     * back from the camera.
     */
    private boolean bFlash = false;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.barcode_capture);

        layout_2 = (RelativeLayout) findViewById(R.id.topLayout);

        mScannerView = (ZXingScannerView) findViewById(R.id.preview);
        btnFlash = (Button) findViewById(R.id.btn_flash);
        btnRetour = (Button) findViewById(R.id.btn_retour);

        // The frame gets a 4dp primary-color border only when its background is a
        // GradientDrawable; any other background is left unchanged.
        Drawable background = layout_2.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setStroke(MobileToolkit.dpToPx(this,4), ColorResources.colorPrimary);
        }

        // Recolors the first state drawable of the button's StateListDrawable through its
        // container state; the cast requires child 0 to be a GradientDrawable, otherwise it throws
        // ClassCastException.
        background = btnFlash.getBackground();
        if (background instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) background;
            Drawable.ConstantState constantState = stateListDrawable.getConstantState();
            DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) constantState;
            Drawable[] children = drawableContainerState.getChildren();
            GradientDrawable selectedItem = (GradientDrawable) children[0];
            selectedItem.setStroke(MobileToolkit.dpToPx(this,2), ColorResources.colorPrimaryDark);
            selectedItem.setColor(ColorResources.colorPrimary);
        }

        // Same recoloring as the flash button, applied to the back button's first state drawable.
        background = btnRetour.getBackground();
        if (background instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) background;
            Drawable.ConstantState constantState = stateListDrawable.getConstantState();
            DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) constantState;
            Drawable[] children = drawableContainerState.getChildren();
            GradientDrawable selectedItem = (GradientDrawable) children[0];
            selectedItem.setStroke(MobileToolkit.dpToPx(this,2), ColorResources.colorPrimaryDark);
            selectedItem.setColor(ColorResources.colorPrimary);
        }

        // The handler is set before the camera starts, so decoded results reach handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.setAutoFocus(true);
        mScannerView.startCamera();

        // Stops the camera before finishing; because setResult is never called on this path, the
        // caller gets RESULT_CANCELED.
        btnRetour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mScannerView.stopCamera();
                finish();
            }

        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause stops the camera, so the handler is registered again and the camera restarted
        // each time the activity returns to the foreground.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();


        // A new listener is set on each resume and replaces the previous one; each tap flips the
        // flash and bFlash together so they stay in step.
        btnFlash.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (bFlash) {
                            mScannerView.setFlash(false);
                            bFlash = false;
                        }
                        else {
                            mScannerView.setFlash(true);
                            bFlash = true;
                        }
                    }
                }
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        // The decoded text travels back to the caller in the "result" extra.
        Intent intent = new Intent();
        intent.putExtra("result", result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }
}
