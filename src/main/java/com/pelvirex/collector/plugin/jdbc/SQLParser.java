/*
 * Splits a SQL script into statements at semicolons. A stack of scanner states makes sure that
 * semicolons inside quotes, backslash escapes and comments don't split it. One pass reads each
 * character, picks its action from the state on top of the stack and pushes or pops states. It
 * then appends the character to the current statement, unless comment text is being stripped. Each
 * statement is trimmed before it is returned.
 */
package com.pelvirex.collector.plugin.jdbc;

import java.util.ArrayList;
import java.util.Stack;

public class SQLParser {

    /**
     * States of the scanner, kept on a stack so that leaving an inner state (an escape inside a
     * quote, say) returns to the state that enclosed it. COMMENT_START and COMMENT_END hold a
     * pending '-', '/' or '*' until the next character decides what it is.
     */
    private enum QuoteState {
        NORMAL,
        SINGLE_QUOTED,
        DOUBLE_QUOTED,
        COMMENT_START,
        LINE_COMMENT,
        MULTI_COMMENT,
        COMMENT_END,
        ESCAPED
    }

    /**
     * Keeps comment text in the returned statements.
     */
    static String[] parse(final String script) {
        return parse(script, false);
    }

    /**
     * Null, empty or whitespace-only input returns an empty array. Example: "select 1; --
     * a;b\nselect 2" gives ["select 1", "select 2"] when stripping, and ["select 1", "--
     * a;b\nselect 2"] when not, because the semicolon inside the line comment never ends a
     * statement.
     */
    static String[] parse(final String script, boolean stripComments) {
        if (script == null || script.matches("^\\s*$")) {
            return new String[]{};
        }
        final ArrayList<String> out = new ArrayList<>(1);
        final int len = script.length();
        char commentChar = 0;
        // Decides whether the current character is kept when stripping; with stripComments false,
        // every character except a splitting semicolon is kept regardless.
        boolean capture = true;

        final Stack<QuoteState> stack = new Stack<>();
        stack.push(QuoteState.NORMAL);

        StringBuilder sb = new StringBuilder(len / 2);
        for (int i = 0; i < len; i++) {
            final char c = script.charAt(i);
            switch (stack.peek()) {
                case NORMAL:
                    // Any character read in NORMAL is kept, so capturing resumes once a comment or
                    // quote has closed.
                    capture = true;
                    switch (c) {
                        case ';':
                            // The semicolon itself is dropped and a new statement begins; the
                            // collected text is trimmed before it is stored.
                            if (sb.length() > 0) {
                                out.add(sb.toString().replaceAll("^\\s+|\\s+$", ""));
                            }
                            sb = new StringBuilder();
                            continue;
                        case '-':
                        case '/':
                            // When stripping, a '-' or '/' is held back, since only the next
                            // character shows whether it starts a comment.
                            capture = false;
                            stack.push(QuoteState.COMMENT_START);
                            commentChar = c;
                            break;
                        case '\'':
                            stack.push(QuoteState.SINGLE_QUOTED);
                            break;
                        case '"':
                            stack.push(QuoteState.DOUBLE_QUOTED);
                            break;
                        case '\\':
                            stack.push(QuoteState.ESCAPED);
                            break;
                    }
                    break;

                case COMMENT_START:
                    stack.pop();
                    if (c == '-' && commentChar == '-') {
                        stack.push(QuoteState.LINE_COMMENT);
                    } else if (c == '*' && commentChar == '/') {
                        stack.push(QuoteState.MULTI_COMMENT);
                    } else {
                        // Not a comment: the held-back character is put back only when stripping,
                        // because otherwise it was already appended, and the current character
                        // follows it, so "a/b" stays "a/b".
                        capture = true;
                        if (stripComments) {
                            sb.append(commentChar);
                        }
                    }
                    break;
                case LINE_COMMENT:
                    capture = false;
                    // A backslash escapes the next character, so an escaped newline does not end
                    // the line comment.
                    if (c == '\\') {
                        stack.push(QuoteState.ESCAPED);
                        break;
                    }
                    // The newline is consumed with the comment, since capture is still false for
                    // it.
                    if (c == '\n') {
                        stack.pop();
                        break;
                    }
                    break;
                case MULTI_COMMENT:
                    capture = false;
                    if (c == '\\') {
                        stack.push(QuoteState.ESCAPED);
                        break;
                    }
                    if (c == '*') {
                        stack.push(QuoteState.COMMENT_END);
                    }
                    break;
                case COMMENT_END:
                    stack.pop();
                    if (c == '/') {
                        stack.pop();
                    } else if (c == '*') {
                        stack.push(QuoteState.COMMENT_END);
                    } else if (c == '\\') {
                        stack.push(QuoteState.ESCAPED);
                    }
                    break;
                case SINGLE_QUOTED:
                    // Quoted text, including ';', '-' and '/', is copied as is; a doubled quote as
                    // in 'it''s' closes the quote and at once reopens it, so the text stays
                    // quoted.
                    if (c == '\\') {
                        stack.push(QuoteState.ESCAPED);
                    } else if (c == '\'') {
                        stack.pop();
                    }
                    break;
                case DOUBLE_QUOTED:
                    if (c == '\\') {
                        stack.push(QuoteState.ESCAPED);
                        break;
                    }
                    if (c == '"') {
                        stack.pop();
                    }
                    break;
                case ESCAPED:
                    // The escaped character is copied (unless it is inside a stripped comment)
                    // without being interpreted.
                    stack.pop();
                    break;
            }
            if (capture || !stripComments) {
                sb.append(c);
            }
        }

        // Text after the last semicolon, including an unterminated quote or comment, becomes the
        // final statement if it is not blank once trimmed.
        if (sb.length() > 0) {
            final String s = sb.toString().replaceAll("^\\s+|\\s+$", "");
            if (!s.isEmpty()) {
                out.add(s);
            }
        }

        return out.toArray(new String[]{});
    }
}
