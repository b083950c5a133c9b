package xdcl.data.ast

/** A `true` or `false` literal. */
data class BoolValue(
    val value: Boolean,
    override val loc: Int,
    override val endLoc: Int,
    val docComment: DocComment? = null,
) : Value
