package me.dm7.barcodescanner.zxing;

public final class R {

    private R() {
    }

    public static final class attr {
        /**
         * The actual int value for the attribute 'shouldScaleToFill'
         */
        public static final int shouldScaleToFill = 0x7f0302e6;

        private attr() {
        }
    }

    public static final class color {
        /**
         * The actual int value for the color 'viewfinder_border'
         */
        public static final int viewfinder_border = 0x7f0500fa;

        /**
         * The actual int value for the color 'viewfinder_laser'
         */
        public static final int viewfinder_laser = 0x7f0500fd;

        /**
         * The actual int value for the color 'viewfinder_mask'
         */
        public static final int viewfinder_mask = 0x7f0500fe;

        private color() {
        }
    }

    public static final class integer {
        /**
         * The actual int value for the integer 'viewfinder_border_length'
         */
        public static final int viewfinder_border_length = 0x7f09001d;

        /**
         * The actual int value for the integer 'viewfinder_border_width'
         */
        public static final int viewfinder_border_width = 0x7f09001e;

        private integer() {
        }
    }

    public static final class styleable {
        public static final int[] BarcodeScannerView = {
                0x7f0302e6
        };

        /**
         * The actual int value for the styleable 'BarcodeScannerView_shouldScaleToFill'
         */
        public static final int BarcodeScannerView_shouldScaleToFill = 0;

        private styleable() {
        }
    }
}
