package xdcl.data.ast

/** A string literal; [value] is its text with the escapes resolved. */
data class StringValue(
    val value: String,
    override val loc: Int,
    override val endLoc: Int,
    val docComment: DocComment? = null,
) : Value
