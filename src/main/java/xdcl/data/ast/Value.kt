package xdcl.data.ast

/** A value in a property, list element or map entry. Sealed, so a `when` over its kinds can be exhaustive. */
sealed interface Value : ConfigNode
