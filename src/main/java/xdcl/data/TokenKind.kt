package xdcl.data

/** The kinds of XDCL tokens. Every token list ends in one [EOF]; [INVALID] marks text that does not lex. */
internal enum class TokenKind {
    EOF, NEWLINE, COMMA, LBRACE, RBRACE, LBRACKET, RBRACKET, AMP, EQUALS, COLON,
    IDENT, TRUE, FALSE, INT_LIT, FLOAT_LIT, STRING_LIT, SYMBOL_LIT, DOC_COMMENT, INVALID,
}
