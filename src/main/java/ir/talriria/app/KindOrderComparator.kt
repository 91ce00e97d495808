/*
 * Sorts entries by kind: contacts first, then debt and insurance, then cheques, then installments,
 * and every other kind last.
 */
package ir.talriria.app

internal class KindOrderComparator : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry) = compareValues(order(a.kind), order(b.kind))

    private fun order(k: String) = when (k) {
        "contact" -> 0
        "debt", "insurance" -> 1
        "cheque" -> 2
        "installment" -> 3
        else -> 4
    }
}
