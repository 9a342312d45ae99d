// Small working replacement for the ImagePicker library (com.nguyenhoanglam:imagepicker), not served by any registry here: only the members the app calls.
package com.nguyenhoanglam.imagepicker.model;

/**
 * Public folder the picker starts from.
 */
public enum RootDirectory {
    DCIM
}
