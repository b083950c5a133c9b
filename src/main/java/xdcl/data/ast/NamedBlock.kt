/*
 * Models a block headed by a sequence of identifiers, usable both as a Block and as a Value.
 */
package xdcl.data.ast

data class NamedBlock(
    val head: List<Identifier>,
    override val properties: List<PropertyAssignment>,
    override val loc: Int,
    override val endLoc: Int,
    override val docComment: DocComment? = null
) : Block, Value {
    /**
     * Null unless head holds exactly one identifier, so empty or multi-part heads yield null.
     */
    val simpleName: Identifier? get() = head.singleOrNull()
}
