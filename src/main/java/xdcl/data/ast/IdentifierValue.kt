package xdcl.data.ast

/** A bare identifier, which stands only as a map key. */
data class IdentifierValue(
    val name: String,
    override val loc: Int,
    override val endLoc: Int,
    val docComment: DocComment? = null,
) : Value
