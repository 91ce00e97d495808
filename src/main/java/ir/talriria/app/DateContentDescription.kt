/*
 * Semantics block that sets an accessibility description: the Persian word for day followed by the
 * date as formatted by Dates.show.
 */
package ir.talriria.app

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import java.time.LocalDate

internal class DateContentDescription(private val date: LocalDate) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Dates.show returns an empty string when it fails, so a bad date leaves only the prefix.
        semantics.contentDescription = "روز " + Dates.show(date.toString())
    }
}
