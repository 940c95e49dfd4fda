package com.dramerel.desktop

/** 标签页条目：文字与图标。 */
private data class TabItem(val label: String, val icon: String)
