package xdcl.data.ast

/** A `{ ... }` block of properties: a [NamedBlock] or an [AnonymousBlock]. */
sealed interface Block : ConfigNode {
    /** The block's properties, in source order. */
    val properties: List<PropertyAssignment>

    /** The doc comment before the block, if any. */
    val docComment: DocComment?
}
