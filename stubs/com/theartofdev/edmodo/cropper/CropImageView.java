/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android Image Cropper), which no
 * registry serves here under this name. Callers use only its Guidelines enum.
 */
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    /** When a crop frame would show its guidelines: never, while touched, or always. */
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }
}
