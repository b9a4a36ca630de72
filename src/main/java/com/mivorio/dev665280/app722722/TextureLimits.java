package com.mivorio.dev665280.app722722;

/**
 * The largest bitmap a hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout records it
 * on its first draw. 0 until then.
 */
final class TextureLimits {
    static volatile int maxBitmapWidth;
    static volatile int maxBitmapHeight;

    private TextureLimits() {
    }
}
