package xdcl.data.ast

/** A block `{ ... }` with no name, in value position. */
data class AnonymousBlock(
    override val properties: List<PropertyAssignment>,
    override val loc: Int,
    override val endLoc: Int,
    override val docComment: DocComment? = null,
) : Block, Value
