// Small working replacement for the ImagePicker library (com.nguyenhoanglam:imagepicker), not served by any registry here: only the members the app calls.
package com.nguyenhoanglam.imagepicker.model;

/**
 * Picker settings. The system picker opened by ImagePickerLauncher honours only multipleMode; the
 * other settings have no equivalent there and are ignored.
 */
public class ImagePickerConfig {

    private boolean multipleMode;

    public void setMultipleMode(boolean multipleMode) {
        this.multipleMode = multipleMode;
    }

    public boolean isMultipleMode() {
        return multipleMode;
    }

    public void setFolderMode(boolean folderMode) {
    }

    public void setShowNumberIndicator(boolean showNumberIndicator) {
    }

    public void setMaxSize(int maxSize) {
    }

    public void setLightStatusBar(boolean lightStatusBar) {
    }

    public void setLimitMessage(String limitMessage) {
    }

    public void setDoneTitle(String doneTitle) {
    }

    public void setRootDirectory(RootDirectory rootDirectory) {
    }

    public void setSubDirectory(String subDirectory) {
    }
}
