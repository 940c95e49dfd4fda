package com.dramerel.sharecard

/** 分享卡渲染输入。 */
public data class ShareCardData(
    public val kind: ShareCardKind,
    public val sealChar: String,
    public val headline: String,
    public val heroValue: Int,
    public val heroUnit: String,
    public val subline: String,
    public val lessonTitle: String?,
)
