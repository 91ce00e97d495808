package ir.talriria.app
object Exports { fun pdf(rows: List<Entry>, live: List<Entry>, rial: Boolean) = ByteArray(0); fun xlsx(rows: List<Entry>, live: List<Entry>, rial: Boolean) = ByteArray(0) }
fun csv(scope: List<Entry>, live: List<Entry>, rial: Boolean) = ""
