package xdcl.data.ast

/** A map entry `key: value`, spanning from the key to the end of the value. */
data class MapEntry(
    val key: Value,
    val value: Value,
    override val loc: Int,
    override val endLoc: Int,
    val docComment: DocComment?,
) : ConfigNode
