package ir.talriria.app

/** One row of a monthly cash-flow breakdown (outgoing + incoming). */
data class MonthlyCashFlow(val month: String, val outgoing: Long, val incoming: Long)
