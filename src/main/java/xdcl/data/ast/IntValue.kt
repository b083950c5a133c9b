package xdcl.data.ast

/** An integer literal. */
data class IntValue(
    val value: Long,
    override val loc: Int,
    override val endLoc: Int,
    val docComment: DocComment? = null,
) : Value
