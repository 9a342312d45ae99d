// Small working replacement for the ImagePicker library (com.nguyenhoanglam:imagepicker), not served by any registry here: only the members the app calls.
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.nguyenhoanglam.imagepicker.model.ImagePickerConfig;

/**
 * Builds the intent that opens the picker.
 */
public class ImagePickerLauncher {

    public static final class Companion {

        /**
         * The system image picker (ACTION_GET_CONTENT on image/*), allowing several images when
         * the config is in multiple mode. The picked images come back as the result's data /
         * clip data.
         */
        public static Intent createIntent(Activity activity, ImagePickerConfig config) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, config.isMultipleMode());
            return intent;
        }
    }
}
