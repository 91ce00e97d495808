/*
 * Wraps PDF rendering as a suspend function of a CoroutineScope. The scope is ignored, and the
 * rial flag is read on each call.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class PdfBytes(
    private val rows: List<Entry>,
    private val live: List<Entry>,
    private val rial: MutableState<Boolean>,
) : suspend (CoroutineScope) -> ByteArray {
    override suspend fun invoke(scope: CoroutineScope): ByteArray = Exports.pdf(rows, live, rial.value)
}
