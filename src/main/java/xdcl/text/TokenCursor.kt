package xdcl.text

/**
 * Cursor over a [TokenList] for a parser: [pos] is the index of the current token. The list must end in one
 * end-of-input token, which the cursor never moves past. Errors are thrown as [ParseException].
 */
internal abstract class TokenCursor(
    protected val source: String,
    protected val tokens: TokenList,
) {
    /** Index of the current token. */
    protected var pos = 0
        private set

    /** Index of the current token, without consuming it. */
    protected fun peek(): Int = pos

    /** Consume the current token and return its index. At the last (end-of-input) token the cursor stays. */
    protected fun advance(): Int {
        val i = pos
        if (pos < tokens.size - 1) pos++
        return i
    }

    /** Start offset of token [i]. */
    protected fun locOf(i: Int): Int = tokens.start(i)

    /** End offset of token [i] (exclusive). */
    protected fun endOf(i: Int): Int = tokens.end(i)

    /** Payload of token [i]. */
    protected fun payloadOf(i: Int): Any? = tokens.payload(i)

    /** The source text of token [i]; empty for the end-of-input token. */
    protected fun tokenText(i: Int): String = source.substring(locOf(i), endOf(i))

    /** End offset of the last consumed token, or 0 when none has been consumed. */
    protected fun previousEnd(): Int = if (pos == 0) 0 else endOf(pos - 1)

    /** Throw a [ParseException] with [message] over the span [loc] until [endLoc]. */
    protected fun fail(loc: Int, endLoc: Int, message: String): Nothing = throw ParseException(message, loc, endLoc)

    /** Throw a [ParseException] with [message] over token [i]'s span. */
    protected fun failTok(i: Int, message: String): Nothing = fail(locOf(i), endOf(i), message)
}
