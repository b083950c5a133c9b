package xdcl.data.ast

/** A whole document: its top-level bodies, in order. It spans the whole source. */
data class ConfigFile(
    val bodies: List<NamedBlock>,
    override val loc: Int,
    override val endLoc: Int,
) : ConfigNode
