/*
 * Exercises the XDCL lexer and parser end to end through Parser.parse, checking both the syntax
 * tree it builds and the ParseException it throws. The helper value wraps a text as property v of
 * body a and returns that one value, so each literal is tested in a valid context. The helper
 * assertError checks the message and both span offsets together, taking the expected span from
 * where the given text first occurs. Lexing errors are checked the same way as grammar errors,
 * since the lexer's INVALID tokens reach callers only as a ParseException.
 */
package xdcl.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.BoolValue
import xdcl.data.ast.FloatValue
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.text.ParseException

/** Parses XDCL through [Parser.parse], the entry point that callers use. */
class ParserTest {
    /** The value of property `v` in `a { v <text> }`. */
    private fun value(text: String): Value = Parser.parse("a { v $text }").bodies.single().properties.single().value

    /** The error that parsing [source] throws. */
    private fun error(source: String): ParseException = assertFailsWith { Parser.parse(source) }

    /** Asserts that parsing [source] fails with [message] over the text [spanned], found at or after [from]. */
    private fun assertError(source: String, message: String, spanned: String, from: Int = 0) {
        val e = error(source)
        // indexOf with an empty spanned returns from itself, giving a zero-width span; for "app &
        // web " with from 9 that is offset 9, just past "web", and not the source length 10.
        val loc = source.indexOf(spanned, from)
        // Comparing one Triple shows message, loc and endLoc side by side when any of them
        // differs, with the source as the failure text.
        assertEquals(Triple(message, loc, loc + spanned.length), Triple(e.message, e.loc, e.endLoc), source)
    }

    @Test
    fun parsesEveryConstruct() {
        val source = """
            /** The body. */
            a & b {
                /** A property. */
                s "x" i 7 f 2.5 t true n false y :sym
                l [1, /** An element. */ "e"]
                m [k: 1, /** An entry. */ "q": []]
                e [:]
                r c { z 1 }
                o { p 2 }
            }
        """.trimIndent()
        val body = Parser.parse(source).bodies.single()
        assertEquals(listOf("a", "b"), body.head.map { it.name })
        assertEquals("The body.", body.docComment?.text)
        assertEquals("A property.", body.properties.first().docComment?.text)
        val values = body.properties.associate { it.name.name to it.value }
        assertEquals("x", (values["s"] as StringValue).value)
        assertEquals(7L, (values["i"] as IntValue).value)
        assertEquals(2.5, (values["f"] as FloatValue).value)
        assertEquals(listOf(true, false), listOf(values["t"], values["n"]).map { (it as BoolValue).value })
        assertEquals("sym", (values["y"] as SymbolValue).value)
        val elements = (values["l"] as ListValue).elements
        assertEquals("An element.", (elements[1] as StringValue).docComment?.text)
        val entries = (values["m"] as MapValue).entries
        assertEquals("k", (entries[0].key as IdentifierValue).name)
        assertEquals("An entry.", entries[1].docComment?.text)
        assertEquals(emptyList(), (entries[1].value as ListValue).elements)
        assertEquals(emptyList(), (values["e"] as MapValue).entries)
        val named = values["r"] as NamedBlock
        assertEquals(listOf("c", "z"), listOf(named.simpleName?.name, named.properties.single().name.name))
        // indexOf("z 1 }") + 5 is the offset just past the closing brace, so the block's span runs
        // from its name to its own brace, end exclusive.
        assertEquals(source.indexOf("c {") until source.indexOf("z 1 }") + 5, named.loc until named.endLoc)
        assertEquals("p", (values["o"] as AnonymousBlock).properties.single().name.name)
    }

    @Test
    fun reportsWrongTextWithItsSpan() {
        val message = "unexpected '='; properties are separated from their values by whitespace"
        assertError("app {\n    port = 8080\n}", message, "=")
        // A missing '{' at the end of input is an empty span just after the last token, not at the end.
        assertError("app & web ", "expected '{' after body name", "", 9)
    }

    @Test
    fun allowsANewlineBeforeTheBraceOfEveryBody() {
        // Both one newline and two newlines between a body name and its brace are accepted.
        val bodies = Parser.parse("app\n{ port 1 }\nweb\n\n{ host 2 }").bodies
        assertEquals(listOf("app", "web"), bodies.map { it.head.single().name })
        assertError("app { port 1 }\nweb 1", "unexpected 'web'; expected end of input", "web")
    }

    @Test
    fun lexesLiteralsAndComments() {
        // Long.MIN_VALUE is written as a subtraction because its positive digits overflow a Long;
        // the lexer keeps the leading '-' in the number text, so toLongOrNull parses it whole.
        assertEquals(-9223372036854775807L - 1, (value("-9223372036854775808") as IntValue).value)
        // "1E2" has no fraction, but its exponent alone makes it a float, 100.0.
        assertEquals(listOf(-0.5, 100.0, 2.5e-3), listOf("-0.5", "1E2", "2.5e-3").map { (value(it) as FloatValue).value })
        assertEquals("\"\\\n\t\r\u00e9", (value("\"\\\"\\\\\\n\\t\\r\\u00E9\"") as StringValue).value)
        // Comments are skipped wherever they stand, and `/**/` is a plain comment, not a doc comment.
        assertEquals(1L, (value("/* c */ /**/ 1") as IntValue).value)
        // A line comment ends at the newline, so the `}` after it still closes the body.
        assertEquals(1, Parser.parse("a { v 1 // c }\n}").bodies.single().properties.size)
    }

    @Test
    fun reportsTextThatDoesNotLex() {
        // This value is one more than the largest Long, so toLongOrNull fails and the lexer emits
        // an INVALID token over the digits.
        assertError("a { v 9223372036854775808 }", "integer '9223372036854775808' is out of range", "9223372036854775808")
        assertError("a { v \"x\\q\" }", "unknown escape '\\q' in string", "\"x\\q\"")
        assertError("a { v \"\\u12\" }", "invalid escape '\\u'; expected four hex digits", "\"\\u12\"")
        // A string ends at the newline, so the span stops before it and does not reach the closing
        // brace.
        assertError("a { v \"open\n}", "unterminated string", "\"open")
        assertError("a { v /* open", "unterminated comment", "/* open")
        assertError("a { v @ }", "unexpected character '@'", "@")
        // The same errors are reported where a map key stands.
        assertError("a { v [k: 1, \"x\\q\": 2] }", "unknown escape '\\q' in string", "\"x\\q\"")
    }

    @Test
    fun tellsListsFromMapsAndNeedsSeparators() {
        // Repeated and trailing commas add no elements, and a newline also separates elements.
        assertEquals(listOf(1L, 2L), (value("[1,,\n2,]") as ListValue).elements.map { (it as IntValue).value })
        assertEquals(emptyList(), (value("[,]") as ListValue).elements)
        assertEquals(2, (value("[a: 1\nb: 2,]") as MapValue).entries.size)
        // Whitespace alone does not separate elements, so the error lands on the second element.
        assertError("a { v [1 2] }", "expected ']'", "2")
        assertError("a { v [a: 1 b: 2] }", "expected ']'", "b")
        assertError("a { v [a: 1, b 2] }", "expected ':' after map key 'b'", "2")
        // Searching from 6 skips the body name a at offset 0 and finds the list element at offset
        // 7.
        assertError("a { v [a] }", "unexpected identifier 'a'; bare identifiers are only valid as map keys", "a", 6)
        // Here ':' is followed by a space, so it lexes as COLON rather than as the start of a
        // symbol.
        assertError("a { v [: 1] }", "expected ']' after ':'; '[:]' is the empty-map literal", "1")
        // At the end of input the span is empty, at the end of the source.
        assertError("a { v [1", "unexpected end of input; expected ']'", "", 8)
    }

    @Test
    fun rejectsReservedKeywordsAsNames() {
        assertError("a { true 1 }", "'true' is a reserved keyword", "true")
        assertError("a & false { }", "'false' is a reserved keyword", "false")
        // At top level, true gets the body-level message instead of the reserved-keyword one.
        assertError("true { }", "unexpected 'true'; expected a body block or end of input", "true")
    }

    @Test
    fun limitsNesting() {
        assertEquals(ListValue::class, value("[".repeat(512) + "]".repeat(512))::class)
        val tooDeep = "a { v " + "[".repeat(513) + "]".repeat(513) + " }"
        // The prefix "a { v " is 6 characters, so the 513th '[' is at offset 518, the first level
        // past the 512 that are accepted.
        assertError(tooDeep, "nesting too deep", "[", 6 + 512)
    }
}
