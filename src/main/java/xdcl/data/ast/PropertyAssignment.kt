package xdcl.data.ast

/** A property `name value`, spanning from the name to the end of the value. */
data class PropertyAssignment(
    val name: Identifier,
    val value: Value,
    override val loc: Int,
    override val endLoc: Int,
    val docComment: DocComment?,
) : ConfigNode
