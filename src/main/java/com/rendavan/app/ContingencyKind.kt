/*
 * These are the scenario kinds of the contingency table; each key holds Chinese label text.
 */
package com.rendavan.app

/**
 * 应急表的场景类别。
 *
 * `key` 为中文原文。
 */
enum class ContingencyKind(val key: String) {
    standard("标准"),
    deeper("±深度"),
    longer("±时间")
}
