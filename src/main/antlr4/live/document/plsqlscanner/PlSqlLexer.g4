/*
 * PL/SQL tokens. The recognition of units, statements and actions is done in Java over these
 * tokens (StandSqlParser); keywords are plain IDs compared in upper case there.
 */
lexer grammar PlSqlLexer;

@members {
    /**
     * Reads a q-quoted string on to the repeat of its delimiter (the last character read) and the
     * closing quote.
     */
    private void closeQuoted() {
        int delimiter = _input.LA(-1);
        while (_input.LA(1) != CharStream.EOF && !(_input.LA(1) == delimiter && _input.LA(2) == '\'')) {
            getInterpreter().consume(_input);
        }
        if (_input.LA(1) != CharStream.EOF) {
            getInterpreter().consume(_input);
            getInterpreter().consume(_input);
        }
    }
}

SPACES: [ \t\r\n\f]+ -> channel(HIDDEN);
LINE_COMMENT: '--' ~[\r\n]* -> channel(HIDDEN);
BLOCK_COMMENT: '/*' .*? '*/' -> channel(HIDDEN);

STRING: [nN]? '\'' ( ~'\'' | '\'\'' )* '\''
    | [nN]? [qQ] '\'' ( '[' .*? ']' | '{' .*? '}' | '(' .*? ')' | '<' .*? '>' ) '\''
    | [nN]? [qQ] '\'' ~[[{(<' \t\r\n] { closeQuoted(); };
QUOTED_ID: '"' ~'"'+ '"';
ID: [a-zA-Z_] [a-zA-Z0-9_$#]*;
NUMBER: [0-9]+ ('.' [0-9]+)? ([eE] [+-]? [0-9]+)?;
BIND: ':' [a-zA-Z0-9_]+;

ASSIGN: ':=';
RANGE: '..';
LABEL_OPEN: '<<';
LABEL_CLOSE: '>>';
LPAREN: '(';
RPAREN: ')';
COMMA: ',';
SEMI: ';';
DOT: '.';
LBRACE: '{';
RBRACE: '}';
SLASH: '/';
QUESTION: '?';
AT: '@';
OP: '||' | '=>' | '<=' | '>=' | '<>' | '!=' | '^=' | '**' | [+\-*=<>%:!|&^~];
