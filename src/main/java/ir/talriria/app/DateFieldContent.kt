/*
 * Renders the body of a Jalali date picker that edits a caller-owned draft date and reports the
 * result through a string callback. The year and month pickers and the calendar all write into
 * draftState, which the date label and calendar read back on recomposition. The confirm action
 * passes the draft's ISO text to onChange and then sets openState to false. The cancel action only
 * closes, and the optional clear action sends an empty string before closing.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * parts is read as year, month and day at indexes 0, 1 and 2, so it must hold at least three
 * values.
 */
private class DateFieldContent(private val draftState: MutableState<LocalDate>, private val optional: Boolean, private val onChange: (String) -> Unit, private val openState: MutableState<Boolean>, private val dirty: Int, private val currentYear: Int, private val parts: List<Int>) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
            Arrangement.spacedBy(10.dp)
        ) {
            Label("انتخاب تاریخ شمسی", 18, bold = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f), Alignment.TopStart) {
                    // Offers 101 years, from currentYear through currentYear + 100. Keys are Latin
                    // digits so that toInt() can parse the chosen key, and labels are shown
                    // through persian().
                    Choices("سال", (currentYear..(currentYear + 100)).associate { year ->
                        year.toString() to persian(year.toString())
                    }, parts[0].toString(), { year ->
                        draftState.value = Dates.normalizeJalali(year.toInt(), parts[1], parts[2])
                    })
                }
                Box(Modifier.weight(1f), Alignment.TopStart) {
                    // Month keys are 1-based, so the first name in PersianMonths maps to "1".
                    Choices("ماه", PersianMonths.mapIndexed { index, name ->
                        (index + 1).toString() to name
                    }.toMap(), parts[1].toString(), { month ->
                        draftState.value = Dates.normalizeJalali(parts[0], month.toInt(), parts[2])
                    })
                }
            }
            // The remembered lambda stays the same instance across recompositions while draftState
            // is unchanged.
            CalendarMonth(draftState.value, emptyList(), remember(draftState) {
                { day: LocalDate -> draftState.value = day }
            })
            Label(
                "تاریخ انتخاب\u200cشده: " + Dates.show(draftState.value.toString()),
                12,
                MaterialTheme.colorScheme.primary
            )
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp)) {
                // LocalDate.toString() yields yyyy-MM-dd, such as 2024-03-20, before the dialog
                // closes.
                Button(remember(onChange, draftState, openState) { { onChange(draftState.value.toString()); openState.value = false } }, shape = AppShape, content = { Text("ثبت تاریخ") })
                // Resets the draft to today's date without closing the dialog.
                TextButton(remember(draftState) { { draftState.value = LocalDate.now() } }, shape = AppShape, content = { Text("امروز") })
                // Closes without calling onChange.
                TextButton(remember(openState) { { openState.value = false } }, shape = AppShape, content = { Text("انصراف") })
            }
            // Only optional fields offer clearing, which reports an empty string.
            if (optional) {
                TextButton(
                    remember(onChange, openState) { { onChange(""); openState.value = false } },
                    shape = AppShape,
                    content = { Text("خالی کردن تاریخ") }
                )
            }
        }
    }
}
