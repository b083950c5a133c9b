package xdcl.data

import xdcl.data.ast.ConfigFile
import xdcl.text.ParseException

/** The public entry point: parses XDCL source text into its syntax tree. */
object Parser {
    /**
     * Parse the whole of [source] into a [ConfigFile]. Text that is not valid XDCL throws a [ParseException]
     * with a message and the span of the source it is about.
     */
    fun parse(source: String): ConfigFile = ParserImpl(source, Lexer(source).tokenize()).parseFile()
}
