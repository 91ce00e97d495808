/*
 * Draws the account section: a heading, the last sync time read from preferences, and a button
 * that runs the repository sync through the given task launcher.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class SyncPanel(
    private val repo: Repository,
    private val task: (suspend () -> Unit) -> Unit,
    private val message: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        Label("حساب کاربری", 14, Color.White, true)
        Label("آخرین همگام‌سازی: ${repo.prefs.getString("last_sync", "هنوز انجام نشده")}", 10, Color.White)
        TextButton(
            onClick = {
                task {
                    repo.sync()
                    // Set only after sync returns normally, so if sync throws, the message stays
                    // unchanged.
                    message.value = "همگام‌سازی انجام شد"
                }
            },
            shape = AppShape
        ) { Text("همگام‌سازی", color = Color.White) }
    }
}
