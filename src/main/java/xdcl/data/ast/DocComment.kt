package xdcl.data.ast

/** A `/** ... */` doc comment; [text] is what stands between the markers, trimmed. */
data class DocComment(
    val text: String,
    override val loc: Int,
    override val endLoc: Int,
) : ConfigNode
