package xdcl.data

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.BoolValue
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.DocComment
import xdcl.data.ast.FloatValue
import xdcl.data.ast.Identifier
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapEntry
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.text.TokenCursor
import xdcl.text.TokenList

/**
 * Recursive-descent parser over a [TokenList], tracking the current nesting `depth`. The cursor
 * and the input-independent token primitives come from [TokenCursor].
 */
@Suppress("TooManyFunctions")
internal class ParserImpl(
    source: String,
    tokens: TokenList,
) : TokenCursor(source, tokens) {

    /** Current `{` / `[` nesting depth. See [MAX_NESTING_DEPTH]. */
    private var depth = 0

    /**
     * `file = { NEWLINE } { topDecl { NEWLINE } }`.
     */
    fun parseFile(): ConfigFile {
        skipNewlines()
        val bodies = ArrayList<NamedBlock>()
        while (!at(TokenKind.EOF)) {
            val doc = collectDocComment()
            // A doc comment followed only by newlines and EOF falls into the error below, because
            // EOF is not an IDENT.
            if (doc != null) skipNewlines()
            // The body-head branch leads on IDENT alone; `topDecl` has no `:symbol` form.
            if (!at(TokenKind.IDENT)) {
                // Before any body has been parsed, a body is still a valid continuation, so the
                // expected text depends on whether bodies is empty.
                val msg =
                    if (bodies.isEmpty()) "a body block or end of input"
                    else "end of input"
                failTok(peek(), "unexpected '${tokenDisplay(peek())}'; expected $msg")
            }
            // After the first body, a declaration must open a named block: `name {` or `name &`.
            // As for the first body, newlines may stand between the name and its `{`.
            var next = pos + 1
            while (peekKindAt(next) == TokenKind.NEWLINE) next++
            if (bodies.isNotEmpty() && !opensNamedBlock(pos) && peekKindAt(next) != TokenKind.LBRACE)
                failTok(peek(), "unexpected '${tokenDisplay(peek())}'; expected end of input")
            bodies += parseTopLevelBody(doc)
            skipNewlines()
        }
        // The file node spans the whole source, from offset 0 to its length.
        return ConfigFile(bodies, 0, source.length)
    }

    /**
     * `topDecl = NamedBlock` — `name { props }` or `name & name & ... { props }`, each scope
     * element being a bare identifier. No `:symbolName` form.
     */
    private fun parseTopLevelBody(doc: DocComment?): NamedBlock {
        val head = parseHead { "expected a body block or end of input" }
        // Newlines are allowed between the head and `{` here.
        skipNewlines()
        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after body name")
        advance()
        val props = parsePropertyList()
        if (!at(TokenKind.RBRACE)) failExpectingClose("}")
        val rb = advance()
        // The block starts at its first scope name rather than at `{`.
        return NamedBlock(head, props, head.first().loc, endOf(rb), doc)
    }

    /** `anonBlock = '{' props '}'`, counted against the nesting depth. */
    private fun parseAnonymousBlock(): AnonymousBlock {
        // The caller has already checked for LBRACE. lb is the index of the `{`, used for the
        // start location and any depth error.
        val lb = advance()
        return nested(lb) {
            val props = parsePropertyList()
            if (!at(TokenKind.RBRACE)) failExpectingClose("}")
            val rb = advance()
            AnonymousBlock(props, locOf(lb), endOf(rb))
        }
    }

    /**
     * Consume an `IDENT` as an [Identifier]. A reserved keyword gets its own diagnostic; any other
     * token fails with [message].
     */
    private inline fun expectIdentifier(message: () -> String): Identifier {
        val t = peek()
        if (kindOf(t) == TokenKind.IDENT) {
            advance()
            return Identifier(payloadOf(t) as String, locOf(t), endOf(t))
        }
        // `true` and `false` are lexed as their own kinds, so using one as a name gets a
        // keyword-specific diagnostic.
        if (isReservedKeyword(kindOf(t))) failTok(t, "'${tokenText(t)}' is a reserved keyword")
        // failTok returns Nothing, so no return value is needed on this path.
        failTok(t, message())
    }

    /** Scope list `name { & name }`; [message] is the diagnostic when the first name is missing. */
    private inline fun parseHead(message: () -> String): List<Identifier> {
        val first = expectIdentifier(message)
        // The common single-name head avoids allocating an ArrayList.
        if (!at(TokenKind.AMP)) return listOf(first)
        val head = ArrayList<Identifier>(2)
        head += first
        while (at(TokenKind.AMP)) {
            // Newlines are allowed after `&` but not before it. After a name only an `&` on the
            // same line continues the head.
            advance(); skipNewlines()
            head += expectIdentifier { "expected a scope name after '&'" }
        }
        return head
    }

    /** Whether the identifier at [identIdx] is followed by `{` or `&`, i.e. heads a named block. */
    private fun opensNamedBlock(identIdx: Int): Boolean =
        when (peekKindAt(identIdx + 1)) {
            // An index past the end gives null, which counts as not opening a block.
            TokenKind.LBRACE, TokenKind.AMP -> true
            else -> false
        }

    /** Properties up to the closing `}` (or end of input), each optionally preceded by a doc comment. */
    private fun parsePropertyList(): List<PropertyAssignment> {
        val properties = ArrayList<PropertyAssignment>()
        // Properties need no separator between them, so `{ a 1 b 2 }` yields two properties.
        // Commas and newlines are interchangeable here.
        consumeSeparators()
        // Stopping at EOF leaves the caller to report the missing '}'.
        while (!at(TokenKind.RBRACE) && !at(TokenKind.EOF)) {
            val doc = collectDocComment()
            if (doc != null) consumeSeparators()
            properties += parsePropertyAssignment(doc)
            consumeSeparators()
        }
        return properties
    }

    /**
     * `propertyAssignment = IDENT whiteSpace value` — name and value are whitespace-separated
     * juxtaposition, no `=`. The first token must be an `IDENT`; a following `=` or `:` yields a
     * dedicated diagnostic; any other first token kind is a "expected a property name" diagnostic.
     *
     * A doc comment preceding the property is attached to the property node.
     */
    private fun parsePropertyAssignment(doc: DocComment?): PropertyAssignment {
        val name = expectIdentifier { "expected a property name, got '${tokenDisplay(peek())}'" }
        // Only a `=` or `:` immediately after the name gets these messages. Newlines are skipped
        // afterwards, so the value may start on the next line.
        when (peekKind()) {
            TokenKind.EQUALS ->
                failTok(peek(), "unexpected '='; properties are separated from their values by whitespace")
            TokenKind.COLON ->
                failTok(peek(), "unexpected ':'; ':' is only valid inside '[...]' map literals")
            else -> {
                skipNewlines()
                // Gives a property-specific message instead of the generic "expected a value" from
                // parseValue.
                if (at(TokenKind.RBRACE) || at(TokenKind.EOF))
                    failTok(peek(), "expected a value after property name '${name.name}'")
                val value = parseValue()
                return PropertyAssignment(name, value, name.loc, value.endLoc, doc)
            }
        }
    }

    /**
     * `value = string | symbol | int | real | boolean | list | map | namedBlock | anonBlock`. A
     * value-position `IDENT` must head a named block. A stray `DOC_COMMENT` in value position is
     * rejected up front.
     */
    private fun parseValue(): Value {
        rejectStrayDocComment()
        val t = peek()
        return when (kindOf(t)) {
            // Payload types follow the token kind: Long for INT_LIT, Double for FLOAT_LIT, and
            // String for string and symbol literals.
            TokenKind.INT_LIT -> { advance(); IntValue(payloadOf(t) as Long, locOf(t), endOf(t)) }
            TokenKind.FLOAT_LIT -> { advance(); FloatValue(payloadOf(t) as Double, locOf(t), endOf(t)) }
            TokenKind.STRING_LIT -> { advance(); StringValue(payloadOf(t) as String, locOf(t), endOf(t)) }
            TokenKind.SYMBOL_LIT -> { advance(); SymbolValue(payloadOf(t) as String, locOf(t), endOf(t)) }
            TokenKind.TRUE -> { advance(); BoolValue(true, locOf(t), endOf(t)) }
            TokenKind.FALSE -> { advance(); BoolValue(false, locOf(t), endOf(t)) }
            TokenKind.LBRACKET -> parseListOrMap()
            TokenKind.LBRACE -> parseAnonymousBlock()
            TokenKind.IDENT -> parseTypedRecordOrFail(t)
            TokenKind.COLON -> failTok(t, "expected symbol name after ':'")
            // An INVALID token carries its diagnostic text as its payload.
            TokenKind.INVALID -> failTok(t, payloadOf(t) as String)
            else -> failTok(t, "expected a value, got '${tokenDisplay(t)}'")
        }
    }

    /**
     * Bare identifier in value position. Treated as the head of a scope list followed by a block —
     * any other shape is a "bare identifiers are only valid as map keys" diagnostic.
     */
    private fun parseTypedRecordOrFail(identTok: Int): Value {
        // Bare identifiers fall through to the "map key" diagnostic in every shape that isn't
        // head followed by block.
        if (!opensNamedBlock(identTok)) {
            val name = payloadOf(identTok) as String
            failTok(identTok, "unexpected identifier '$name'; bare identifiers are only valid as map keys")
        }
        // Scope-shaped value-position record: `name & name & ... { props }` or `name { props }`.
        val head = parseHead { "expected a scope name" }
        // The message names the whole head, for example `expected '{' after 'a & b'`. parseHead
        // skips no newlines after the last name, so a newline before `{` fails here.
        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after '${head.joinToString(" & ") { it.name }}'")
        val lb = advance()
        return nested(lb) {
            val props = parsePropertyList()
            if (!at(TokenKind.RBRACE)) failExpectingClose("}")
            val rb = advance()
            // No doc is set here. A doc on a list element is attached afterwards by
            // withDocComment, and a property's doc goes on the PropertyAssignment.
            NamedBlock(head, props, locOf(identTok), endOf(rb))
        }
    }

    /**
     * `list`, `map`, or empty-map literal — disambiguated by the first significant token after
     * `[`: `:` for the empty-map form, a value-first token for a list or map (resolved by one-token
     * lookahead on the next significant token).
     */
    private fun parseListOrMap(): Value {
        val lb = advance()
        return nested(lb) {
            // Leading newlines and commas are skipped, so `[,]` and a bracket followed by a
            // newline and `]` both produce an empty list.
            consumeSeparators()

            // Empty: '[]'.
            if (at(TokenKind.RBRACKET)) {
                // `[]` is always a list. An empty map has to be written `[:]`.
                val rb = advance(); return ListValue(emptyList(), locOf(lb), endOf(rb))
            }
            // Empty-map literal: '[:]'.
            if (at(TokenKind.COLON)) {
                advance(); consumeSeparators()
                if (!at(TokenKind.RBRACKET)) {
                    val t = peek()
                    val msg = "expected ']' after ':'; '[:]' is the empty-map literal"
                    // At EOF the error is a zero-width span at the end-of-input token.
                    if (kindOf(t) == TokenKind.EOF) fail(locOf(t), locOf(t), "unexpected end of input; $msg")
                    failTok(t, msg)
                }
                val rb = advance()
                return MapValue(emptyList(), locOf(lb), endOf(rb))
            }

            // One-token lookahead: a list starts with a value; a map starts with
            // `key : value`. A doc comment at the element-or-entry boundary is captured and
            // either attached to the list element or attached to the map entry.
            val leadingDoc = collectDocComment()
            if (leadingDoc != null) consumeSeparators()
            val candidate = parseListOrMapCandidate()
            // The token after the first candidate decides the literal's type. A `:` makes it a map
            // and anything else makes it a list.
            return if (at(TokenKind.COLON)) {
                advance(); consumeSeparators()
                val firstKey = candidateToKey(candidate)
                val firstValue = parseValue()
                val entries = ArrayList<MapEntry>().apply {
                    add(MapEntry(firstKey, firstValue, firstKey.loc, firstValue.endLoc, leadingDoc))
                }
                loop@ while (true) {
                    // Entries after the first must be preceded by at least one comma or newline.
                    // For example, `[a: 1 b: 2]` fails expecting ']'. Separators before the
                    // closing bracket are allowed, so `[a: 1,]` parses.
                    val sawSep = consumeSeparators()
                    when {
                        at(TokenKind.RBRACKET) -> break@loop
                        // `when` has no else branch. If none of these cases match, control falls
                        // through and the next entry is parsed.
                        at(TokenKind.RBRACE) ||
                        at(TokenKind.EOF) ||
                        !sawSep -> failExpectingClose("]")
                    }
                    // Doc comment on a subsequent map entry.
                    val entryDoc = collectDocComment()
                    if (entryDoc != null) consumeSeparators()
                    val key = parseMapKey()
                    if (!at(TokenKind.COLON)) failTok(peek(), "expected ':' after map key '${keyDisplay(key)}'")
                    advance(); consumeSeparators()
                    val value = parseValue()
                    entries += MapEntry(key, value, key.loc, value.endLoc, entryDoc)
                }
                val rb = advance()
                MapValue(entries, locOf(lb), endOf(rb))
            } else {
                // A bare identifier as the first element fails here. Later bare identifiers fail
                // inside parseTypedRecordOrFail with the same message.
                val firstElement = withDocComment(candidateToElement(candidate), leadingDoc)
                val elements = ArrayList<Value>().apply { add(firstElement) }
                loop@ while (true) {
                    val sawSep = consumeSeparators()
                    when {
                        at(TokenKind.RBRACKET) -> break@loop
                        at(TokenKind.RBRACE) ||
                        at(TokenKind.EOF) ||
                        !sawSep -> failExpectingClose("]")
                    }
                    // Doc comment on a subsequent list element.
                    val elemDoc = collectDocComment()
                    if (elemDoc != null) consumeSeparators()
                    elements += withDocComment(parseValue(), elemDoc)
                }
                val rb = advance()
                ListValue(elements, locOf(lb), endOf(rb))
            }
        }
    }

    /**
     * The first element (or first map key) of a list-or-map literal, as seen before the `:`
     * disambiguator. Separates the tentative-identifier path from the ordinary-value path so a
     * bare identifier can serve as a map key without being hoisted to a `value` rule.
     */
    private sealed class Candidate {
        data class TentativeIdent(val name: String, val loc: Int, val end: Int) : Candidate()
        data class Concrete(val value: Value) : Candidate()
    }

    /**
     * Parse the first element/key of a list-or-map. A value-initiated record
     * (`IDENT [& name]* { ... }`) routes through [parseTypedRecordOrFail] as a `Concrete` record
     * value. A bare `IDENT` not followed by a scope tail stays `TentativeIdent` so the
     * map-key / list-head paths can use it without hoisting, and [candidateToElement] rejects it
     * on the list path.
     */
    private fun parseListOrMapCandidate(): Candidate {
        val t = peek()
        return when {
            // Checks the token after the cursor. `a` followed by `{` or `&` is a record value,
            // while a lone `a` may still turn out to be a map key.
            kindOf(t) == TokenKind.IDENT && !opensNamedBlock(pos) -> {
                advance(); Candidate.TentativeIdent(payloadOf(t) as String, locOf(t), endOf(t))
            }
            // A bare identifier followed by a scope tail is a value-initiated typed record or scope
            // record, not a map key — route it through the normal value path.
            else -> Candidate.Concrete(parseValue())
        }
    }

    /** Lower a [Candidate] to a map key. A bare identifier becomes an `IdentifierValue`. */
    private fun candidateToKey(candidate: Candidate): Value =
        when (candidate) {
            is Candidate.TentativeIdent -> IdentifierValue(candidate.name, candidate.loc, candidate.end)
            is Candidate.Concrete -> candidate.value
        }

    /**
     * Lower a [Candidate] to a list element. A bare identifier here is an error (it cannot be a
     * list element).
     */
    private fun candidateToElement(candidate: Candidate): Value =
        when (candidate) {
            is Candidate.TentativeIdent ->
                fail(candidate.loc, candidate.end, "unexpected identifier '${candidate.name}'; bare identifiers are only valid as map keys")
            is Candidate.Concrete -> candidate.value
        }

    /**
     * Copy a just-built [Value] with [doc] attached; returns it unchanged when [doc] is `null`.
     * Used for list elements.
     */
    private fun withDocComment(value: Value, doc: DocComment?): Value {
        // With no doc comment, the same instance is returned and no copy is made.
        if (doc == null) return value
        // This has no else branch, so a new Value subtype must be added here for the code to
        // compile.
        return when (value) {
            is BoolValue -> value.copy(docComment = doc)
            is IntValue -> value.copy(docComment = doc)
            is FloatValue -> value.copy(docComment = doc)
            is StringValue -> value.copy(docComment = doc)
            is SymbolValue -> value.copy(docComment = doc)
            is IdentifierValue -> value.copy(docComment = doc)
            is ListValue -> value.copy(docComment = doc)
            is MapValue -> value.copy(docComment = doc)
            is NamedBlock -> value.copy(docComment = doc)
            is AnonymousBlock -> value.copy(docComment = doc)
        }
    }

    /** `mapKey = string | int | bareIdentifier() | symbol`. */
    private fun parseMapKey(): Value {
        val t = peek()
        return when (kindOf(t)) {
            // Only ints, strings, symbols and identifiers are accepted as keys after the first
            // entry. Floats, booleans, lists and blocks get "expected a map key".
            TokenKind.INT_LIT -> { advance(); IntValue(payloadOf(t) as Long, locOf(t), endOf(t)) }
            TokenKind.STRING_LIT -> { advance(); StringValue(payloadOf(t) as String, locOf(t), endOf(t)) }
            TokenKind.SYMBOL_LIT -> { advance(); SymbolValue(payloadOf(t) as String, locOf(t), endOf(t)) }
            TokenKind.IDENT -> { advance(); IdentifierValue(payloadOf(t) as String, locOf(t), endOf(t)) }
            TokenKind.COLON -> failTok(t, "expected symbol name after ':'")
            TokenKind.INVALID -> failTok(t, payloadOf(t) as String)
            else -> failTok(t, "expected a map key, got '${tokenDisplay(t)}'")
        }
    }

    /** Best-effort plain-text rendering of a map key for diagnostics. */
    private fun keyDisplay(key: Value): String = when (key) {
        is IdentifierValue -> key.name
        is StringValue -> key.value
        is IntValue -> key.value.toString()
        is SymbolValue -> ":${key.value}"
        else -> "<key>"
    }

    /** Collect a leading `DOC_COMMENT` token, if present. Returns `null` otherwise. */
    private fun collectDocComment(): DocComment? {
        if (!at(TokenKind.DOC_COMMENT)) return null
        val t = advance()
        return DocComment(payloadOf(t) as String, locOf(t), endOf(t))
    }

    /**
     * Reject a doc comment that appears where a value is expected — i.e., neither as the leading
     * doc of a top-level body, a property name, a map entry key, nor a list element.
     */
    private fun rejectStrayDocComment() {
        if (at(TokenKind.DOC_COMMENT))
            failTok(peek(), "unexpected doc comment; doc comments must precede a top-level body, property, map entry, or list element")
    }

    /**
     * Consume a run of separators (`NEWLINE`/`COMMA`). Returns `true` if at least one separator
     * was discarded.
     */
    private fun consumeSeparators(): Boolean {
        var sawSep = false
        // Runs of separators collapse, so `[1,,2]` parses as two elements.
        while (at(TokenKind.NEWLINE) || at(TokenKind.COMMA)) { advance(); sawSep = true }
        return sawSep
    }

    /** Skip a run of `NEWLINE` tokens. */
    private fun skipNewlines() { while (at(TokenKind.NEWLINE)) advance() }

    /**
     * Enter a nested production: advance [depth], guard against exceeding [MAX_NESTING_DEPTH], run
     * [block], and restore [depth] in a `finally`. Used by the productions that recurse through
     * [parseValue] (anonymous block, value-position named block, list/map) to bound recursion on
     * hostile input.
     */
    private inline fun <T> nested(open: Int, block: () -> T): T {
        // The counter is raised before the check, so at most MAX_NESTING_DEPTH lists, maps and
        // inner blocks can be open at once. The first opener beyond that fails at its own token.
        // Top-level bodies never pass through here, so they do not count toward the limit.
        depth++
        if (depth > MAX_NESTING_DEPTH) failTok(open, "nesting too deep")
        try {
            return block()
        } finally {
            depth--
        }
    }

    /** Kind of the token at the cursor. */
    private fun peekKind(): TokenKind = tokens.kind(pos)

    /** Kind of the token at absolute index [idx], or `null` if out of range. */
    private fun peekKindAt(idx: Int): TokenKind? = if (idx in 0..<tokens.size) tokens.kind(idx) else null

    /** Whether the cursor is at a token of [kind]. */
    private fun at(kind: TokenKind): Boolean = peekKind() == kind

    /** Kind of the token at absolute index [i]. */
    private fun kindOf(i: Int): TokenKind = tokens.kind(i)

    /** Fail at the token at the cursor, or after the last consumed token at EOF. */
    private fun failExpectedAfter(message: String): Nothing {
        if (at(TokenKind.EOF)) {
            // At EOF the zero-width span is placed just after the last consumed token, not at the
            // end-of-input token.
            val loc = previousEnd()
            fail(loc, loc, message)
        }
        failTok(peek(), message)
    }

    /** Fail expecting a closing bracket: empty span at the end on EOF, else at the token. */
    private fun failExpectingClose(closer: String): Nothing {
        val t = peek()
        if (kindOf(t) == TokenKind.EOF) fail(locOf(t), locOf(t), "unexpected end of input; expected '$closer'")
        failTok(t, "expected '$closer'")
    }

    /** Human-readable description of a token for use inside a diagnostic message. */
    private fun tokenDisplay(i: Int): String = when (kindOf(i)) {
        // Identifiers are shown by name, and EOF is shown as words because it has no text of its
        // own.
        TokenKind.IDENT -> payloadOf(i) as String
        TokenKind.EOF -> "end of input"
        else -> tokenText(i)
    }

    /** Whether [kind] is a reserved keyword (`true`/`false`) rather than an ordinary identifier. */
    private fun isReservedKeyword(kind: TokenKind): Boolean = when (kind) {
        TokenKind.TRUE, TokenKind.FALSE -> true
        else -> false
    }

    private companion object {
        /**
         * Maximum permitted `{` / `[` nesting depth — a resource-safety bound against
         * `StackOverflowError` on hostile, deeply nested input.
         */
        const val MAX_NESTING_DEPTH = 512
    }
}
