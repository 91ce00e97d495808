/*
 * Holds fixed Persian caption lambdas. Each is a RowScope extension that emits one Material3 Text,
 * so any of them fits a row-scoped composable slot such as a button's content.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val confirmDateLabel: @Composable RowScope.() -> Unit = {
    Text("تأیید تاریخ")
}

internal val todayLabel: @Composable RowScope.() -> Unit = {
    Text("امروز")
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("انصراف")
}

internal val clearDateLabel: @Composable RowScope.() -> Unit = {
    Text("پاک کردن تاریخ")
}

/**
 * The leading plus sign is part of the literal caption text.
 */
internal val customDayLabel: @Composable RowScope.() -> Unit = {
    Text("+ روز دلخواه")
}

internal val addDayLabel: @Composable RowScope.() -> Unit = {
    Text("افزودن روز")
}
