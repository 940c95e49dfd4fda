/*
 * Lets the application exit be passed anywhere a () -> Unit is accepted, since each invocation
 * calls exitApplication on the held scope.
 */
package com.dramerel.desktop

import androidx.compose.ui.window.ApplicationScope

/** 把 ApplicationScope 的退出能力绑定成无参函数。 */
internal class ExitApplicationAction(
    private val scope: ApplicationScope,
) : Function0<Unit> {
    override fun invoke() {
        scope.exitApplication()
    }
}
