package ir.talriria.app

/** Raised when a free account tries to save more than one record across all ledgers. */
class RecordLimitException : IllegalStateException(
    "در حساب رایگان، فقط یک رکورد در همه دفترها می\u200Cتوانید ثبت کنید."
)
