/*
 * Holds layout constants for a 1080×1440 portrait share card. Colors are ARGB values packed into
 * Long. The y positions are pixels from the top, in order: brand, seal, headline, hero number,
 * unit, divider and subline.
 */
package com.dramerel.sharecard

/**
 * 分享卡片的版式常量（竖版画布 1080×1440）。
 */
public object ShareCardStyle {
    // 画布
    public const val W: Int = 1080
    public const val H: Int = 1440

    // 颜色 ARGB
    public const val COLOR_BG: Long = 0xFF_F7F3E7L          // 奶白 #F7F3E7
    public const val COLOR_INK: Long = 0xFF_38290FL         // 墨色 #38290F
    public const val COLOR_GREEN: Long = 0xFF_2A7352L       // 主绿 #2A7352
    public const val COLOR_ORANGE: Long = 0xFF_FF8C26L      // 暖橙 #FF8C26
    public const val COLOR_GRAY: Long = 0xFF_8A7A68L        // #8A7A68
    public const val COLOR_WHITE: Long = 0xFF_FFFFFFL
    /**
     * The alpha byte 0x66 is 102 of 255, about 40% opacity, applied to the same green as
     * COLOR_GREEN.
     */
    public const val COLOR_BORDER: Long = 0x66_2A7352L      // 主绿 40%

    // 版式 y 坐标（px，自上而下）
    public const val BRAND_Y: Float = 176f       // 品牌文字基线
    public const val BRAND_SIZE: Float = 46f
    /**
     * Unlike the other Y values, this one is a circle center, not a text baseline.
     */
    public const val SEAL_CY: Float = 540f       // 印章圆心
    public const val SEAL_SIZE: Float = 170f
    public const val SEAL_CHAR_SIZE: Float = 118f
    public const val HEADLINE_Y: Float = 760f    // 标题基线
    public const val HEADLINE_SIZE: Float = 92f
    public const val HERO_Y: Float = 1010f       // 主数字基线
    public const val HERO_SIZE: Float = 210f
    public const val HERO_UNIT_Y: Float = 1148f  // 数字单位基线
    public const val HERO_UNIT_SIZE: Float = 50f
    public const val DIVIDER_Y: Float = 1230f
    public const val SUBLINE_Y: Float = 1340f
    public const val SUBLINE_SIZE: Float = 42f
    public const val FRAME_PAD: Float = 56f
}
