/*
 * Display names of the CCR catalog's type, mount and status values, passed through loc like the
 * other texts.
 */
package com.rendavan.app

import com.rendavan.divekit.CCRMount
import com.rendavan.divekit.CCRStatus
import com.rendavan.divekit.CCRType

val CCRType.localizedTitle: String
    get() = loc(title)

val CCRMount.localizedTitle: String
    get() = loc(
        when (this) {
            CCRMount.back -> "背挂"
            CCRMount.side -> "侧挂"
            CCRMount.chest -> "胸挂"
        },
    )

val CCRStatus.localizedTitle: String
    get() = loc(
        when (this) {
            CCRStatus.current -> "在售"
            CCRStatus.discontinued -> "停产"
            CCRStatus.upcoming -> "即将推出"
            CCRStatus.unknown -> "未知"
        },
    )
