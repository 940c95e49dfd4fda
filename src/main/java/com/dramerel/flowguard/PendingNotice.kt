/*
 * Holds one notice waiting to be shown; each instance gets a new random UUID string as its id
 * unless one is passed in.
 */
package com.dramerel.flowguard

import java.util.UUID

data class PendingNotice(
    val id: String = UUID.randomUUID().toString(),
    val kind: NoticeKind,
    val icon: String,
    val title: String,
    val message: String,
) {
    companion object {
        /**
         * Puts minutes into the message as given, while kind, icon and title stay fixed.
         */
        fun rest(minutes: Int) = PendingNotice(
            kind = NoticeKind.REST,
            icon = "leaf.fill",
            title = "休息一下眼睛",
            message = "你已经专注地下棋 $minutes 分钟啦，去看看窗外的绿树，回来接着战斗！",
        )
    }
}
