/*
 * Maps integer codes to preview sizes: 1 is NORMAL, 2 is LARGE, anything else falls back to
 * NORMAL.
 */
package com.galverix.eyecare.custom.colorpicker;

public enum PreviewSize {
	NORMAL,
    LARGE,
    ;
    
    public static PreviewSize getSize(int size) {
        switch ( size ) {
            case 1:
                return NORMAL;
            case 2:
                return LARGE;
        }
        return NORMAL;
    }
}
