package xdcl.data.ast

/** A map literal `[k: v, ...]`; `[:]` is the empty map. */
data class MapValue(
    val entries: List<MapEntry>,
    override val loc: Int,
    override val endLoc: Int,
    val docComment: DocComment? = null,
) : Value
