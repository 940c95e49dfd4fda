package com.dramerel.app

import com.dramerel.sharecard.ShareCardData
import com.dramerel.sharecard.ShareCardStyle
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage

/** 用 Java2D 按 [ShareCardStyle] 的版式把「成长喜报」画成 W×H 的图片。 */
object DesktopShareCardRenderer {
    /** 第一个能显示中文的字体族；找不到时用逻辑字体 SansSerif。 */
    private val family: String by lazy {
        // This runs once, on first use. canDisplayUpTo returns -1 only when every character of the
        // sample string can be drawn, so any glyph a font lacks rules it out.
        GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames
            .firstOrNull { Font(it, Font.PLAIN, 12).canDisplayUpTo("昊昊大师成长喜报") == -1 } ?: Font.SANS_SERIF
    }

    fun render(card: ShareCardData): BufferedImage {
        val w = ShareCardStyle.W
        val h = ShareCardStyle.H
        // ARGB lets colours with alpha below full blend instead of being forced opaque.
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        // The finally disposes the Graphics2D even when drawing throws.
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.color = argb(ShareCardStyle.COLOR_BG)
            g.fillRect(0, 0, w, h)

            // 外框
            val pad = ShareCardStyle.FRAME_PAD
            g.color = argb(ShareCardStyle.COLOR_BORDER)
            g.stroke = BasicStroke(4f)
            // The frame is inset by pad on every side, with 48-unit corner arcs.
            g.draw(RoundRectangle2D.Float(pad, pad, w - 2 * pad, h - 2 * pad, 48f, 48f))

            centered(g, "昊昊大师 · 成长喜报", ShareCardStyle.BRAND_Y, ShareCardStyle.BRAND_SIZE, ShareCardStyle.COLOR_GREEN, Font.BOLD)

            // 印章：橙色圆 + 白字
            val r = ShareCardStyle.SEAL_SIZE / 2
            g.color = argb(ShareCardStyle.COLOR_ORANGE)
            // The seal circle is centred on the card's vertical midline at SEAL_CY. Its
            // coordinates are truncated to whole pixels.
            g.fillOval((w / 2 - r).toInt(), (ShareCardStyle.SEAL_CY - r).toInt(), (2 * r).toInt(), (2 * r).toInt())
            g.font = Font(family, Font.BOLD, ShareCardStyle.SEAL_CHAR_SIZE.toInt())
            val fm = g.fontMetrics
            // The seal font must be set first so these metrics measure it. Moving the baseline
            // down by half of (ascent - descent) centres the glyph on SEAL_CY.
            val sealBaseline = ShareCardStyle.SEAL_CY + (fm.ascent - fm.descent) / 2f
            centered(g, card.sealChar, sealBaseline, ShareCardStyle.SEAL_CHAR_SIZE, ShareCardStyle.COLOR_WHITE, Font.BOLD)

            centered(g, card.headline, ShareCardStyle.HEADLINE_Y, ShareCardStyle.HEADLINE_SIZE, ShareCardStyle.COLOR_INK, Font.BOLD)
            centered(g, card.heroValue.toString(), ShareCardStyle.HERO_Y, ShareCardStyle.HERO_SIZE, ShareCardStyle.COLOR_ORANGE, Font.BOLD)
            centered(g, card.heroUnit, ShareCardStyle.HERO_UNIT_Y, ShareCardStyle.HERO_UNIT_SIZE, ShareCardStyle.COLOR_GRAY, Font.PLAIN)

            g.color = argb(ShareCardStyle.COLOR_BORDER)
            g.stroke = BasicStroke(2f)
            // The divider is inset three times the frame padding from each side.
            g.drawLine((pad * 3).toInt(), ShareCardStyle.DIVIDER_Y.toInt(), (w - pad * 3).toInt(), ShareCardStyle.DIVIDER_Y.toInt())

            centered(g, card.subline, ShareCardStyle.SUBLINE_Y, ShareCardStyle.SUBLINE_SIZE, ShareCardStyle.COLOR_INK, Font.PLAIN)
        } finally {
            g.dispose()
        }
        return img
    }

    /** 以 [baseline] 为基线水平居中画一行字。 */
    private fun centered(g: Graphics2D, text: String, baseline: Float, size: Float, color: Long, style: Int) {
        g.font = Font(family, style, size.toInt())
        g.color = argb(color)
        // The text is centred on the card's full width. A line wider than W gets a negative x and
        // is clipped on both sides.
        val x = (ShareCardStyle.W - g.fontMetrics.stringWidth(text)) / 2f
        g.drawString(text, x, baseline)
    }

    /**
     * toInt keeps the low 32 bits, and hasalpha=true reads the top byte of those bits as alpha.
     * For example, 0x80FFFFFF is half-transparent white.
     */
    private fun argb(v: Long) = Color(v.toInt(), true)
}
