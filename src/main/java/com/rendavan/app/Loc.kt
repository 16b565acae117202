/*
 * Resolves app text through Strings, using the Chinese source text as the key. It formats strings
 * with a two-level fallback and localizes known material words and one maker name inside free
 * text.
 */
package com.rendavan.app

import com.rendavan.divekit.format

/**
 * 本地化入口：全 app 文案经此解析，静态 key 就是中文原文。
 */
fun loc(key: String): String = Strings.lookup(key)

/**
 * 本地化格式化：key 自身是格式串。本地化串格式化失败时回退用 key 格式化，再失败则返回 key。
 */
fun locf(key: String, vararg args: Any): String =
    runCatching { format(loc(key), *args) }.getOrElse {
        // If the localized pattern fails to format, the raw key is used as the pattern; if that
        // also throws, the unformatted key is returned.
        runCatching { format(key, *args) }.getOrElse { key }
    }

/** token 处理：逐个把已知词替换为本地化文本，并本地化品牌名。 */
fun locTokens(s: String): String {
    // Each token is replaced as a substring wherever it occurs, in list order, via its own loc
    // lookup.
    val tokens = listOf("环箍缠绕", "长瓶", "短瓶", "凹底", "中性", "碳纤维", "铝", "钢")
    var result = s
    for (token in tokens) {
        if (result.contains(token)) result = result.replace(token, loc(token))
    }
    if (result.contains("Japan Aqualung")) {
        result = result.replace(
            "Japan Aqualung", brandTitle("Japan Aqualung")
        )
    }
    return result
}

/** canonical 厂商名 → 显示名（按语言本地化）。 */
fun brandTitle(brand: String): String {
    if (brand == "Japan Aqualung") {
        // Only zh-Hans, zh-Hant and ja get a distinct name; every other language keeps the
        // canonical name.
        return when (Strings.language.resolved) {
            "zh-Hans", "zh-Hant" -> "日本AQUALUNG"
            "ja" -> "日本アクアラング"
            else -> brand
        }
    }
    return brand
}
