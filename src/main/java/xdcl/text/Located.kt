package xdcl.text

/**
 * Something with a span in the source text: [loc] is the character offset of its first character and
 * [endLoc] the offset just past its last one (end exclusive).
 */
interface Located {
    /** Offset of the first character. */
    val loc: Int

    /** Offset just past the last character (exclusive). */
    val endLoc: Int
}
