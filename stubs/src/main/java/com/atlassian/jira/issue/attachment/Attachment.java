package com.atlassian.jira.issue.attachment;

import java.io.File;
import java.util.Date;

/** Stand-in for Jira's attachment (not served here): a file of the data file's folder. */
public class Attachment {
    private final File file;
    private final String mimetype;
    private final Date created;

    public Attachment(File file, String mimetype, Date created) {
        this.file = file;
        this.mimetype = mimetype;
        this.created = created;
    }

    public File getFile() {
        return file;
    }

    public String getFilename() {
        return file.getName();
    }

    public String getMimetype() {
        return mimetype;
    }

    public Date getCreated() {
        return created;
    }
}
