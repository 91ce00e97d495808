package ir.talriria.app

import java.util.UUID

/**
 * Each entry is checked and then written before the next one; Repository.save runs this in one
 * transaction, so a failed check saves none of them.
 */
suspend fun Repository.saveEntries(entries: List<Entry>) {
    for (entry in entries) {
        require(entry.title.isNotBlank() && entry.title.length <= 200) { "عنوان لازم است" }
        require(entry.amount in 0..9_000_000_000_000_000L) { "مبلغ معتبر نیست" }
        if (entry.kind in listOf("cheque", "debt", "installment") && !entry.deleted) {
            val payments = dao.all().filter { !it.deleted && it.kind == "payment" && it.status != "cancelled" && it.json().optString("linked_id") == entry.id }
            // Linked payments must not exceed the amount. For example, payments of 300 and 200
            // need an amount of at least 500, in the same direction.
            require(payments.sumOf { it.amount } <= entry.amount && payments.all { it.direction == entry.direction }) { "مبلغ یا جهت با پرداخت‌های ثبت‌شده سازگار نیست" }
        }

        if (entry.kind == "payment" && !entry.deleted && entry.status != "cancelled") {
            val parentId = entry.json().optString("linked_id")
            if (parentId.isNotEmpty()) {
                val parent = requireNotNull(dao.entry(parentId))
                require(parent.workspaceId == entry.workspaceId && !parent.deleted && parent.direction == entry.direction)
                // This payment is excluded so its old amount isn't counted. With a parent of 1000
                // and others totalling 700, at most 300 is allowed.
                val used = dao.all().filter { it.id != entry.id && !it.deleted && it.status != "cancelled" && it.kind == "payment" && it.json().optString("linked_id") == parentId }.sumOf { it.amount }
                require(entry.amount <= parent.amount - used) { "پرداخت از مانده بیشتر است" }
            }
        }

        // رکوردی که هنوز رکورد زنده‌ای به آن وابسته است حذف نمی‌شود.
        if (entry.deleted) {
            val hasLocalDependent = dao.all().any { other ->
                !other.deleted && other.id != entry.id && listOf("parent_id", "linked_id", "contact_id", "renewal_of")
                    .any { key -> other.json().optString(key) == entry.id }
            }
            require(!hasLocalDependent) { "ابتدا رکوردهای وابسته را حذف کنید" }
        }

        // هر ذخیره با یک نسخه‌ی تازه و علامت تغییر برای همگام‌سازی نوشته می‌شود.
        dao.put(entry.copy(dirty = true, mutationId = UUID.randomUUID().toString()))
    }
}
