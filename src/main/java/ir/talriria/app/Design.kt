package ir.talriria.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

val designThemes = linkedMapOf("white" to "سفید", "dark" to "تیره", "green" to "سبز")
val localDesignTheme = staticCompositionLocalOf(DefaultDesignTheme)
val localThemeSetter = staticCompositionLocalOf(ThemeSetterProvider)

fun designColors(theme: String): ColorScheme = when (theme) {
    "dark" -> darkColorScheme()
    "green" -> lightColorScheme(primary = Color(0xFF047857), primaryContainer = Color(0xFFD1FAE5))
    else -> lightColorScheme(primary = Color(0xFF1D4ED8), primaryContainer = Color(0xFFDBEAFE))
}

@Composable fun Label(text: String, size: Int, color: Color = Color.Unspecified, bold: Boolean = false) =
    Text(text, color = color, fontSize = size.sp, fontWeight = if (bold) FontWeight.Bold else null)

@Composable fun Field(label: String, value: String, onChange: (String) -> Unit, password: Boolean = false) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, shape = AppShape,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None)

@Composable fun Panel(content: @Composable ColumnScope.() -> Unit) =
    Surface(Modifier.fillMaxWidth(), shape = AppShape, color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }

@Composable fun PageHeading(title: String, subtitle: String, action: String = "", onAction: () -> Unit = PageHeadingEmptyAction) =
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { Label(title, 20, bold = true); Label(subtitle, 11, MaterialTheme.colorScheme.onSurfaceVariant) }
        if (action.isNotBlank()) TextButton(onAction, shape = AppShape) { Text(action) }
    }

@Composable fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f)); Switch(checked, null)
    }

@Composable fun ExpandPanel(title: String, content: @Composable ColumnScope.() -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Panel {
        Row(Modifier.fillMaxWidth().clickable(onClick = ExpandPanelToggle(expanded)), verticalAlignment = Alignment.CenterVertically) {
            Label(title, 14, bold = true); Spacer(Modifier.weight(1f)); ExpandArrow(expanded.value)
        }
        if (expanded.value) content()
    }
}

@Composable fun SettingRow(title: String, value: String, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f)); Label(value, 13, MaterialTheme.colorScheme.primary, true)
    }

@Composable fun Metric(label: String, value: String) = Panel { Label(label, 11, MaterialTheme.colorScheme.onSurfaceVariant); Label(value, 16, bold = true) }

@Composable fun EntryCard(entry: Entry, live: List<Entry>, rial: Boolean, onClick: () -> Unit) =
    Surface(onClick, Modifier.fillMaxWidth(), shape = AppShape, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Label(entry.title, 15, bold = true)
            Label("${kindNames[entry.kind]} • ${Dates.show(entry.due)} • ${statusNames[entry.effectiveStatus(live)] ?: entry.status}", 11, MaterialTheme.colorScheme.onSurfaceVariant)
            if (entry.kind != "contact") Label("${money(entry.amount, rial)} • مانده ${money(entry.balance(live), rial)}", 13, MaterialTheme.colorScheme.primary)
        }
    }

/** The Jalali month around month (weeks from Saturday); days with dues in entries are marked, month itself is highlighted. */
@Composable fun CalendarMonth(month: LocalDate, entries: List<Entry>, onSelect: (LocalDate) -> Unit) {
    val parts = Dates.show(month.toString()).latin().split('/').map { it.toInt() }
    val first = Dates.parse("${parts[0]}/${parts[1]}/1")
    val next = Dates.addMonths(first, 1)
    val dues = entries.map { it.due }.toSet()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(PreviousMonthSelect(onSelect, first), content = previousMonthLabel)
            Text("${PersianMonths[parts[1] - 1]} ${parts[0].toString().persian()}", Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
            TextButton(NextMonthSelect(onSelect, next), content = nextMonthLabel)
        }
        val days = generateSequence(first) { it.plusDays(1) }.takeWhile { it < next }.toList()
        (List((first.dayOfWeek.value + 1) % 7) { null } + days).chunked(7).forEach { week ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                week.forEach { day ->
                    Box(Modifier.weight(1f)) {
                        if (day != null) Surface(DateSelect(onSelect, day), Modifier.height(40.dp).fillMaxWidth().semantics(properties = DateContentDescription(day)), shape = AppShape,
                            color = when { day == month -> MaterialTheme.colorScheme.primary; day.toString() in dues -> MaterialTheme.colorScheme.tertiaryContainer; else -> MaterialTheme.colorScheme.surface }) {
                            Text(Dates.show(day.toString()).substringAfterLast('/') + if (day.toString() in dues) "•" else "", Modifier.padding(8.dp), textAlign = TextAlign.Center)
                        }
                    }
                }
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable fun ThemePicker() {
    val setTheme = localThemeSetter.current
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        designThemes.forEach { (name, label) -> FilterChip(name == localDesignTheme.current, { setTheme(name) }, { Text(label) }, shape = AppShape) }
    }
}
