/*
 * Room row for the entries table that stores a kind and a JSON payload; derived fields reparse the
 * payload on every read and use defaults for missing keys.
 */
package ir.talriria.app

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

import org.json.JSONObject

@Entity(tableName = "entries")
data class Entry(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val workspaceId: String,
    val kind: String,
    val payload: String,
    val version: Int = 0,
    val deleted: Boolean = false,
    val dirty: Boolean = true,
    val mutationId: String = UUID.randomUUID().toString(),
    val conflict: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    ) {
    fun json(): JSONObject = JSONObject(payload)

    val title: String
        get() = json().optString("title")

    /**
     * A missing or non-numeric amount_rial gives 0.
     */
    val amount: Long
        get() = json().optLong("amount_rial")

    val direction: String
        get() = json().optString("direction", "outgoing")

    val status: String
        get() = json().optString("status", "pending")

    /**
     * The key depends on kind: insurance reads end_date, payment reads paid_date, and any other
     * kind reads due_date.
     */
    val due: String
        get() = json().optString(if (kind == "insurance") "end_date" else if (kind == "payment") "paid_date" else "due_date")
}
