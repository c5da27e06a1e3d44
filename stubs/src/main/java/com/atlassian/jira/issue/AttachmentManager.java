package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.io.InputStreamConsumer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in for Jira's attachment manager (not served here): streams an attachment's file. */
public class AttachmentManager {
    public <T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException {
        try (InputStream input = new FileInputStream(attachment.getFile())) {
            return consumer.withInputStream(input);
        }
    }
}
