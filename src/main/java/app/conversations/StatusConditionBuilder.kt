package app.conversations

internal object StatusConditionBuilder : (Int) -> CharSequence {

    // Statuses 1 and 5 still match rows that have a visitor id.
    override fun invoke(status: Int): CharSequence {
        // Embeds the status itself in the clause, so only the "?" placeholder needs a bound
        // argument; e.g. 5 adds "STATUS == '5'".
        return if (status == 1 || status == 5) {
            "(STATUS != ? OR (STATUS == '$status' AND VISITORID IS NOT NULL))"
        } else {
            "STATUS != ? "
        }
    }
}
