package xdcl.data.ast

/** A list literal `[a, b]`; `[]` is the empty list. */
data class ListValue(
    val elements: List<Value>,
    override val loc: Int,
    override val endLoc: Int,
    val docComment: DocComment? = null,
) : Value
