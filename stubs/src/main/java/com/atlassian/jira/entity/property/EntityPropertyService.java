/*
 * SetPropertyValidationResult counts as valid whenever an entity id is set, whereas Jira's results
 * decide validity from an error collection.
 */
package com.atlassian.jira.entity.property;

import io.atlassian.fugue.Option;

/** Stand-in for Jira's entity property service types (not served here). */
public interface EntityPropertyService {

    class PropertyResult {
        private final Option<EntityProperty> property;

        public PropertyResult(Option<EntityProperty> property) {
            this.property = property;
        }

        public Option<EntityProperty> getEntityProperty() {
            return property;
        }
    }

    class PropertyInput {
        private final String value;
        private final String key;

        public PropertyInput(String value, String key) {
            this.value = value;
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }
    }

    class SetPropertyValidationResult {
        private final Long entityId;
        private final PropertyInput input;

        public SetPropertyValidationResult(Long entityId, PropertyInput input) {
            this.entityId = entityId;
            this.input = input;
        }

        public boolean isValid() {
            return entityId != null;
        }

        public Long getEntityId() {
            return entityId;
        }

        public PropertyInput getInput() {
            return input;
        }
    }
}
