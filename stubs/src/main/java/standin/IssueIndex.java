/*
 * Keeps one in-memory Lucene document per issue, built when the index is created and replaced by
 * key on each reindex, which commits and reopens the reader so later searches see the change; it
 * also maps JQL field names and values to the stored terms.
 */
package standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.jql.query.LuceneQueryBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.RAMDirectory;

/**
 * The stand-in host's issue index: one in-memory Lucene document an issue, with the stored fields
 * key, projkey (text), project (id), summary, description, status, priority, type (ids),
 * component (ids), attachment, each custom field id with its value, and "nonempty" listing the
 * fields that have a value. It also tells the JQL translation which terms a JQL value stands for.
 */
public class IssueIndex implements LuceneQueryBuilder.Resolver {
    private final JiraData data;
    private final IndexWriter writer;
    private volatile IndexReader reader;

    IssueIndex(JiraData data) throws IOException {
        this.data = data;
        writer = new IndexWriter(new RAMDirectory(), new IndexWriterConfig(new StandardAnalyzer()));
        for (MutableIssue issue : data.issues.values()) {
            writer.addDocument(document(issue));
        }
        writer.commit();
        reader = DirectoryReader.open(writer);
    }

    IndexReader reader() {
        return reader;
    }

    /** Stores the issue's current values in the index. */
    synchronized void reindex(MutableIssue issue) {
        try {
            writer.updateDocument(new Term("key", issue.getKey()), document(issue));
            writer.commit();
            reader = DirectoryReader.open(writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Document document(MutableIssue issue) {
        Document doc = new Document();
        List<String> nonEmpty = new ArrayList<>();
        doc.add(new StringField("key", issue.getKey(), Field.Store.YES));
        doc.add(new TextField("projkey", issue.getProjectObject().getKey(), Field.Store.YES));
        doc.add(new StringField("project", issue.getProjectId().toString(), Field.Store.YES));
        doc.add(new TextField("summary", issue.getField("summary"), Field.Store.YES));
        doc.add(new TextField("description", issue.getField("description"), Field.Store.YES));
        for (String name : new String[] {"status", "priority", "type"}) {
            doc.add(new StringField(name, issue.getField(name), Field.Store.YES));
        }
        for (ProjectComponent component : issue.getComponents()) {
            doc.add(new StringField("component", component.getId().toString(), Field.Store.YES));
            nonEmpty.add("component");
        }
        boolean attachments = !issue.getAttachments().isEmpty();
        doc.add(new StringField("attachment", String.valueOf(attachments), Field.Store.YES));
        if (attachments) {
            nonEmpty.add("attachment");
        }
        for (Map.Entry<String, Object> value : issue.getCustomFieldValues().entrySet()) {
            if (value.getValue() != null && !value.getValue().toString().isEmpty()) {
                doc.add(new TextField(value.getKey(), value.getValue().toString(), Field.Store.YES));
                nonEmpty.add(value.getKey());
            }
        }
        nonEmpty.forEach(field -> doc.add(new StringField(LuceneQueryBuilder.NONEMPTY, field, Field.Store.NO)));
        return doc;
    }

    public String field(String jqlField) {
        String field = jqlField.toLowerCase();
        switch (field) {
            case "issuetype": return "type";
            case "components": return "component";
            case "attachments": return "attachment";
            case "issuekey": return "key";
            default:
                return field.matches("cf\\[\\d+]") ? "customfield_" + field.substring(3, field.length() - 1) : field;
        }
    }

    public List<String> terms(String field, String value) {
        List<String> terms = new ArrayList<>();
        switch (field) {
            case "project":
                data.projects.stream().filter(p -> matches(value, p.getId().toString(), p.getKey(), p.getName()))
                        .forEach(p -> terms.add(p.getId().toString()));
                return terms;
            case "status":
                data.statuses.stream().filter(s -> matches(value, s.getId(), s.getName())).forEach(s -> terms.add(s.getId()));
                return terms;
            case "priority":
                data.priorities.stream().filter(p -> matches(value, p.getId(), p.getName())).forEach(p -> terms.add(p.getId()));
                return terms;
            case "type":
                // subtaskIssueTypes() is matched here as a literal value of the type field and
                // gives the sub-task type ids, whereas in Jira it is a JQL function.
                if (value.equalsIgnoreCase("subtaskIssueTypes()")) {
                    return data.subtaskTypes;
                }
                data.issueTypes.forEach((id, name) -> {
                    if (matches(value, id, name)) {
                        terms.add(id);
                    }
                });
                return terms;
            case "component":
                data.projects.forEach(p -> p.getProjectComponents().stream()
                        .filter(c -> matches(value, c.getId().toString(), c.getName())).forEach(c -> terms.add(c.getId().toString())));
                return terms;
            default:
                return Collections.singletonList(value);
        }
    }

    private static boolean matches(String value, String... names) {
        for (String name : names) {
            if (value.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
