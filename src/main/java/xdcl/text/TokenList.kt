package xdcl.text

import xdcl.data.TokenKind

/**
 * The tokens of one source text, in order, each with its kind, start offset, end offset (exclusive) and
 * payload (the literal's value, an identifier's name, or an INVALID token's diagnostic; null for the rest).
 * Tokens are appended with [add] and indexed from 0.
 */
internal class TokenList {
    /** One token's data. */
    private class Token(val kind: TokenKind, val start: Int, val end: Int, val payload: Any?)

    private val items = ArrayList<Token>()

    /** Number of tokens. */
    val size: Int get() = items.size

    /** Append a token of [kind] spanning [start] until [end], carrying [payload]. */
    fun add(kind: TokenKind, start: Int, end: Int, payload: Any? = null) {
        items += Token(kind, start, end, payload)
    }

    /** Kind of token [i]. */
    fun kind(i: Int): TokenKind = items[i].kind

    /** Start offset of token [i]. */
    fun start(i: Int): Int = items[i].start

    /** End offset of token [i] (exclusive). */
    fun end(i: Int): Int = items[i].end

    /** Payload of token [i]. */
    fun payload(i: Int): Any? = items[i].payload
}
