package com.atlassian.jira.issue.search;

import java.util.function.Supplier;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

/** Stand-in for Jira's index searcher source (not served here): a searcher of the host's issue index. */
public class SearchProviderFactory {
    public static final String ISSUE_INDEX = "issues";

    private final Supplier<IndexReader> issueIndex;

    public SearchProviderFactory(Supplier<IndexReader> issueIndex) {
        this.issueIndex = issueIndex;
    }

    public Searcher getSearcher(String name) {
        if (!ISSUE_INDEX.equals(name)) {
            throw new IllegalArgumentException("No index " + name);
        }
        return new Searcher(issueIndex.get());
    }

    /** A Lucene searcher that is also its own holder, as callers use it both ways. */
    public static class Searcher extends IndexSearcher {
        public Searcher(IndexReader reader) {
            super(reader);
        }

        public Searcher get() {
            return this;
        }
    }
}
