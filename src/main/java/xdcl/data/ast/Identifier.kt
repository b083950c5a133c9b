package xdcl.data.ast

/** A name as written in the source: a scope name or a property name. */
data class Identifier(
    val name: String,
    override val loc: Int,
    override val endLoc: Int,
) : ConfigNode
