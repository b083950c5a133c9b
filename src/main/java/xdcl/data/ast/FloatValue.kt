package xdcl.data.ast

/** A floating-point literal: one with a fraction or an exponent. */
data class FloatValue(
    val value: Double,
    override val loc: Int,
    override val endLoc: Int,
    val docComment: DocComment? = null,
) : Value
