package xdcl.text

/**
 * Thrown for text that is not valid XDCL. [message] says what is wrong, and [loc] / [endLoc] give the span of
 * the source it is about (end exclusive; equal for a zero-width span, such as the end of input).
 */
class ParseException(
    message: String,
    override val loc: Int,
    override val endLoc: Int,
) : RuntimeException(message), Located
