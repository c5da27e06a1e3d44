package com.atlassian.jira.util;

import java.util.Properties;

/** Stand-in for Jira's i18n helper (not served here): texts from a properties file, else the key. */
public class I18nHelper {
    private final Properties texts;

    public I18nHelper(Properties texts) {
        this.texts = texts;
    }

    public String getText(String key) {
        return texts.getProperty(key, key);
    }
}
