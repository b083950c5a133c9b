package xdcl.data.ast

/** A symbol literal `:name`; [value] is the name without the colon. */
data class SymbolValue(
    val value: String,
    override val loc: Int,
    override val endLoc: Int,
    val docComment: DocComment? = null,
) : Value
