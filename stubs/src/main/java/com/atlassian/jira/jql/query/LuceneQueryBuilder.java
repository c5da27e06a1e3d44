/*
 * Jira translates a parsed clause tree. This stub tokenizes the clause's text again, so it depends
 * on the clause's toString giving JQL it can read.
 */
package com.atlassian.jira.jql.query;

import com.atlassian.query.clause.Clause;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Stand-in for Jira's JQL-to-Lucene translation (not served here). It reads the JQL the plug-in
 * and the host use: =, !=, in, not in, is EMPTY, is not EMPTY, AND, OR, NOT, parentheses and
 * functions without arguments. The host's index says which index field and terms a JQL field and
 * value stand for; an index field with a value is also listed in the field "nonempty".
 */
public class LuceneQueryBuilder {
    public static final String NONEMPTY = "nonempty";
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'[^']*'|!=|=|\\(|\\)|,|[^\\s=!(),\"']+)");

    public interface Resolver {
        /** The index field of a JQL field name. */
        String field(String jqlField);

        /** The index terms that a JQL value (or function, such as "subtaskIssueTypes()") stands for. */
        List<String> terms(String field, String value);
    }

    private final Resolver resolver;

    public LuceneQueryBuilder(Resolver resolver) {
        this.resolver = resolver;
    }

    /**
     * The context is ignored, so no filtering by the searching user's permissions or security
     * happens here as it does in Jira. Malformed or unsupported JQL raises
     * IllegalArgumentException instead of Jira's SearchException.
     */
    public Query createLuceneQuery(QueryCreationContext context, Clause clause) {
        return new Parser(clause.toString()).parse();
    }

    private class Parser {
        private final List<String> tokens = new ArrayList<>();
        private int position;

        Parser(String jql) {
            Matcher matcher = TOKEN.matcher(jql);
            while (matcher.find()) {
                tokens.add(matcher.group(1));
            }
        }

        private String peek() {
            return position < tokens.size() ? tokens.get(position) : "";
        }

        private boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                position++;
                return true;
            }
            return false;
        }

        private String next() {
            if (position >= tokens.size()) {
                throw new IllegalArgumentException("JQL ends too early");
            }
            return tokens.get(position++);
        }

        Query parse() {
            Query query = or();
            if (!peek().isEmpty()) {
                throw new IllegalArgumentException("Unexpected JQL text: " + peek());
            }
            return query;
        }

        private Query or() {
            List<Query> parts = new ArrayList<>();
            do {
                parts.add(and());
            } while (accept("or"));
            return combine(parts, Occur.SHOULD);
        }

        private Query and() {
            List<Query> parts = new ArrayList<>();
            do {
                parts.add(not());
            } while (accept("and"));
            return combine(parts, Occur.MUST);
        }

        private Query not() {
            if (accept("not")) {
                return negate(not());
            }
            if (accept("(")) {
                Query inner = or();
                expect(")");
                return inner;
            }
            return condition();
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("Expected " + token + " in JQL at: " + peek());
            }
        }

        private Query condition() {
            String field = resolver.field(unquote(next()));
            if (accept("is")) {
                boolean not = accept("not");
                expect("empty");
                Query has = new TermQuery(new Term(NONEMPTY, field));
                return not ? has : negate(has);
            }
            if (accept("=")) {
                return anyOf(field, values());
            }
            // This matches issues whose field is empty too, whereas Jira's != and not in leave out
            // issues with no value in that field.
            if (accept("!=")) {
                return negate(anyOf(field, values()));
            }
            boolean not = accept("not");
            expect("in");
            Query any = anyOf(field, values());
            return not ? negate(any) : any;
        }

        private List<String> values() {
            List<String> values = new ArrayList<>();
            if (accept("(")) {
                do {
                    values.add(value());
                } while (accept(","));
                expect(")");
            } else {
                values.add(value());
            }
            return values;
        }

        private String value() {
            String value = unquote(next());
            if (peek().equals("(")) {
                next();
                expect(")");
                value += "()";
            }
            return value;
        }

        private Query anyOf(String field, List<String> values) {
            List<Query> parts = new ArrayList<>();
            for (String value : values) {
                for (String term : resolver.terms(field, value)) {
                    parts.add(new TermQuery(new Term(field, term)));
                }
            }
            return parts.isEmpty() ? new MatchNoDocsQuery() : combine(parts, Occur.SHOULD);
        }
    }

    private static String unquote(String token) {
        if (token.length() > 1 && (token.startsWith("\"") || token.startsWith("'"))) {
            return token.substring(1, token.length() - 1).replace("\\\"", "\"");
        }
        return token;
    }

    private static Query combine(List<Query> parts, Occur occur) {
        if (parts.size() == 1) {
            return parts.get(0);
        }
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        for (Query part : parts) {
            builder.add(part, occur);
        }
        return builder.build();
    }

    private static Query negate(Query query) {
        return new BooleanQuery.Builder().add(new MatchAllDocsQuery(), Occur.MUST).add(query, Occur.MUST_NOT).build();
    }
}
