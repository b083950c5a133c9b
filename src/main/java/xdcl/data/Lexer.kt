package xdcl.data

import xdcl.text.TokenList

/**
 * Turns XDCL source into a [TokenList] that ends in one zero-width [TokenKind.EOF] token at `source.length`.
 * Spaces, tabs, `\r` and comments are skipped; each `\n` is a NEWLINE token. The lexer never throws: text that
 * does not lex becomes an [TokenKind.INVALID] token whose payload is the diagnostic, and the parser decides
 * whether to report it. One lexer serves one [tokenize] call.
 */
internal class Lexer(private val source: String) {
    private val tokens = TokenList()

    /** Offset of the next character to read. */
    private var i = 0

    /** Lex the whole source. */
    fun tokenize(): TokenList {
        while (i < source.length) {
            val start = i
            val c = source[i]
            when {
                c == ' ' || c == '\t' || c == '\r' -> i++
                c == '\n' -> { i++; tokens.add(TokenKind.NEWLINE, start, i) }
                source.startsWith("//", i) -> while (i < source.length && source[i] != '\n') i++
                source.startsWith("/*", i) -> blockComment(start)
                // `:red` is one symbol; a `:` with anything else after it is a COLON.
                c == ':' && i + 1 < source.length && isIdentStart(source[i + 1]) -> {
                    i = identEnd(i + 1)
                    tokens.add(TokenKind.SYMBOL_LIT, start, i, source.substring(start + 1, i))
                }
                c in PUNCTUATION -> { i++; tokens.add(PUNCTUATION.getValue(c), start, i) }
                isIdentStart(c) -> identifier(start)
                isDigit(c) || (c == '-' && i + 1 < source.length && isDigit(source[i + 1])) -> number(start)
                c == '"' -> string(start)
                else -> { i++; tokens.add(TokenKind.INVALID, start, i, "unexpected character '$c'") }
            }
        }
        tokens.add(TokenKind.EOF, source.length, source.length)
        return tokens
    }

    /** `/* ... */`, skipped, or `/** ... */`, a DOC_COMMENT with the trimmed text between the markers. */
    private fun blockComment(start: Int) {
        val close = source.indexOf("*/", start + 2)
        if (close < 0) {
            i = source.length
            tokens.add(TokenKind.INVALID, start, i, "unterminated comment")
            return
        }
        i = close + 2
        // `/**/` is an empty plain comment, not a doc comment.
        if (source.startsWith("/**", start) && close > start + 2)
            tokens.add(TokenKind.DOC_COMMENT, start, i, source.substring(start + 3, close).trim())
    }

    /** An identifier, or the keyword `true` / `false`. */
    private fun identifier(start: Int) {
        i = identEnd(start)
        when (val text = source.substring(start, i)) {
            "true" -> tokens.add(TokenKind.TRUE, start, i)
            "false" -> tokens.add(TokenKind.FALSE, start, i)
            else -> tokens.add(TokenKind.IDENT, start, i, text)
        }
    }

    /**
     * `-? digits ('.' digits)? ([eE] [+-]? digits)?`: FLOAT_LIT (Double) with a fraction or an exponent, else
     * INT_LIT (Long). A `.` or exponent without digits after it is not part of the number.
     */
    private fun number(start: Int) {
        i = digitsEnd(if (source[i] == '-') i + 1 else i)
        var isFloat = false
        if (i + 1 < source.length && source[i] == '.' && isDigit(source[i + 1])) {
            i = digitsEnd(i + 1)
            isFloat = true
        }
        if (i < source.length && (source[i] == 'e' || source[i] == 'E')) {
            var j = i + 1
            if (j < source.length && (source[j] == '+' || source[j] == '-')) j++
            if (j < source.length && isDigit(source[j])) {
                i = digitsEnd(j)
                isFloat = true
            }
        }
        val text = source.substring(start, i)
        val long = if (isFloat) null else text.toLongOrNull()
        when {
            isFloat -> tokens.add(TokenKind.FLOAT_LIT, start, i, text.toDouble())
            long != null -> tokens.add(TokenKind.INT_LIT, start, i, long)
            else -> tokens.add(TokenKind.INVALID, start, i, "integer '$text' is out of range")
        }
    }

    /**
     * A one-line `"..."` string with the escapes `\" \\ \n \t \r \uXXXX`; its payload is the unescaped text. A
     * bad escape makes the whole string INVALID, and so does a line or input that ends before the closing quote.
     */
    private fun string(start: Int) {
        val text = StringBuilder()
        var error: String? = null
        i++
        while (true) {
            if (i >= source.length || source[i] == '\n') {
                tokens.add(TokenKind.INVALID, start, i, "unterminated string")
                return
            }
            val c = source[i]
            if (c == '"') break
            if (c != '\\') {
                text.append(c)
                i++
                continue
            }
            when (val e = source.getOrNull(i + 1)) {
                '"', '\\' -> text.append(e)
                'n' -> text.append('\n')
                't' -> text.append('\t')
                'r' -> text.append('\r')
                'u' -> {
                    val hex = source.substring(i + 2, minOf(i + 6, source.length))
                    if (hex.length == 4 && hex.all { it in HEX_DIGITS }) {
                        text.append(hex.toInt(16).toChar())
                        i += 4
                    } else {
                        error = error ?: "invalid escape '\\u'; expected four hex digits"
                    }
                }
                else -> {
                    // Step over the backslash alone, so that a newline or end of input after it still ends the string.
                    error = error ?: "unknown escape '\\${e ?: ""}' in string"
                    i++
                    continue
                }
            }
            i += 2
        }
        i++
        if (error != null) tokens.add(TokenKind.INVALID, start, i, error)
        else tokens.add(TokenKind.STRING_LIT, start, i, text.toString())
    }

    /** Offset just past the identifier characters that start at [from]. */
    private fun identEnd(from: Int): Int {
        var j = from
        while (j < source.length && (source[j].isLetterOrDigit() || source[j] == '_')) j++
        return j
    }

    /** Offset just past the ASCII digits that start at [from]. */
    private fun digitsEnd(from: Int): Int {
        var j = from
        while (j < source.length && isDigit(source[j])) j++
        return j
    }

    /** Whether [c] may start an identifier: a letter or `_`. */
    private fun isIdentStart(c: Char): Boolean = c.isLetter() || c == '_'

    /** Whether [c] is an ASCII digit. */
    private fun isDigit(c: Char): Boolean = c in '0'..'9'

    private companion object {
        /** Single-character punctuation tokens. `:` also starts a symbol when a name follows it directly. */
        val PUNCTUATION = mapOf(
            '{' to TokenKind.LBRACE, '}' to TokenKind.RBRACE, '[' to TokenKind.LBRACKET, ']' to TokenKind.RBRACKET,
            '&' to TokenKind.AMP, '=' to TokenKind.EQUALS, ',' to TokenKind.COMMA, ':' to TokenKind.COLON,
        )

        const val HEX_DIGITS = "0123456789abcdefABCDEF"
    }
}
