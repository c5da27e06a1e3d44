/*
 * Reads the whole JSON data file once in the constructor, loading projects and custom fields
 * before issues so each issue's project, components and custom field options can be resolved by
 * key or id, and find throws IllegalArgumentException for any unknown one, failing the load;
 * attachment files are taken relative to the data file's folder.
 */
package standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.plugin.Plugin;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.query.Query;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in host's data, read from its JSON data file (every part optional): users, groups,
 * projects, issue types, statuses, priorities, custom fields, issues, saved filters, dashboards,
 * dashboard history, other plug-ins and the addresses the geocoder stand-in knows.
 */
public class JiraData {
    final Map<String, ApplicationUser> users = new LinkedHashMap<>();
    final List<String> groups = new ArrayList<>();
    final List<Project> projects = new ArrayList<>();
    final Map<String, String> issueTypes = new LinkedHashMap<>();
    final List<String> subtaskTypes = new ArrayList<>();
    final List<Status> statuses = new ArrayList<>();
    final List<Priority> priorities = new ArrayList<>();
    final List<CustomField> customFields = new ArrayList<>();
    final Map<String, MutableIssue> issues = new ConcurrentHashMap<>();
    final Map<Long, SearchRequest> filters = new HashMap<>();
    final Map<Long, List<PortletConfiguration>> dashboards = new HashMap<>();
    final Map<String, List<UserHistoryItem>> history = new HashMap<>();
    final List<Plugin> plugins = new ArrayList<>();
    final Map<String, String[]> addresses = new HashMap<>();

    JiraData(File file) throws IOException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        File folder = file.getAbsoluteFile().getParentFile();
        for (JSONObject u : objects(data, "users")) {
            users.put(u.getString("name"), new ApplicationUser(u.getString("name"), u.optString("displayName", u.getString("name")),
                    u.optString("password", null), new LinkedHashSet<>(strings(u.optJSONArray("groups")))));
        }
        groups.addAll(strings(data.optJSONArray("groups")));
        for (JSONObject p : objects(data, "projects")) {
            List<ProjectComponent> components = new ArrayList<>();
            for (JSONObject c : objects(p, "components")) {
                components.add(new ProjectComponent(c.getLong("id"), c.getString("name")));
            }
            Map<String, String> properties = new ConcurrentHashMap<>();
            JSONObject props = p.optJSONObject("properties");
            for (String key : props == null ? new ArrayList<String>() : props.keySet()) {
                properties.put(key, props.get(key) instanceof String ? props.getString(key) : props.get(key).toString());
            }
            projects.add(new Project(p.getLong("id"), p.getString("key"), p.optString("name", p.getString("key")), components,
                    properties, strings(p.optJSONArray("browseGroups"))));
        }
        for (JSONObject t : objects(data, "issueTypes")) {
            issueTypes.put(t.getString("id"), t.getString("name"));
            if (t.optBoolean("subtask")) {
                subtaskTypes.add(t.getString("id"));
            }
        }
        objects(data, "statuses").forEach(s -> statuses.add(new Status(s.getString("id"), s.getString("name"))));
        objects(data, "priorities").forEach(s -> priorities.add(new Priority(s.getString("id"), s.getString("name"))));
        for (JSONObject f : objects(data, "customFields")) {
            List<Option> options = new ArrayList<>();
            objects(f, "options").forEach(o -> options.add(new Option(o.getLong("id"), o.getString("value"))));
            customFields.add(new CustomField(f.getString("id"), f.getString("name"), new CustomFieldType(f.getString("type")),
                    new FieldConfig(new Options(options))));
        }
        for (JSONObject i : objects(data, "issues")) {
            Project project = find(projects, Project::getKey, i.getString("project"));
            Map<String, String> fields = new HashMap<>();
            for (String name : new String[] {"type", "status", "priority", "summary", "description"}) {
                fields.put(name, i.optString(name, ""));
            }
            List<ProjectComponent> components = new ArrayList<>();
            JSONArray componentIds = i.optJSONArray("components");
            for (int c = 0; componentIds != null && c < componentIds.length(); c++) {
                components.add(find(new ArrayList<>(project.getProjectComponents()), x -> x.getId().toString(), componentIds.get(c).toString()));
            }
            Map<String, Object> values = new ConcurrentHashMap<>();
            JSONObject cf = i.optJSONObject("customFields");
            for (String id : cf == null ? new ArrayList<String>() : cf.keySet()) {
                CustomField field = find(customFields, CustomField::getId, id);
                String value = cf.get(id).toString();
                Option option = field.getRelevantConfig(null).getOptions().stream()
                        .filter(o -> o.getOptionId().toString().equals(value)).findFirst().orElse(null);
                values.put(id, option != null ? option : value);
            }
            List<Attachment> attachments = new ArrayList<>();
            for (JSONObject a : objects(i, "attachments")) {
                attachments.add(new Attachment(new File(folder, a.getString("file")), a.getString("mimetype"),
                        Date.from(Instant.parse(a.getString("created")))));
            }
            MutableIssue issue = new MutableIssue(i.getLong("id"), i.getString("key"), project, fields, values, components, attachments);
            issues.put(issue.getKey(), issue);
        }
        objects(data, "filters").forEach(f -> filters.put(f.getLong("id"), new SearchRequest(f.optString("owner"), new Query(f.getString("jql")), !f.optBoolean("private"))));
        for (JSONObject d : objects(data, "dashboards")) {
            List<PortletConfiguration> gadgets = new ArrayList<>();
            strings(d.optJSONArray("gadgets")).forEach(g -> gadgets.add(new PortletConfiguration(URI.create(g))));
            dashboards.put(d.getLong("id"), gadgets);
        }
        JSONObject dashboardHistory = data.optJSONObject("dashboardHistory");
        for (String user : dashboardHistory == null ? new ArrayList<String>() : dashboardHistory.keySet()) {
            List<UserHistoryItem> items = new ArrayList<>();
            for (int h = 0; h < dashboardHistory.getJSONArray(user).length(); h++) {
                JSONObject item = dashboardHistory.getJSONArray(user).getJSONObject(h);
                items.add(new UserHistoryItem(UserHistoryItem.DASHBOARD, item.get("id").toString(), item.getLong("lastViewed")));
            }
            history.put(user, items);
        }
        objects(data, "plugins").forEach(p -> plugins.add(new Plugin(p.getString("key"), p.optString("name"), p.optString("version"))));
        objects(data, "addresses").forEach(a -> addresses.put(a.getString("address").trim().toLowerCase(),
                new String[] {a.get("lat").toString(), a.get("lon").toString()}));
    }

    static <T> T find(List<T> items, Function<T, String> id, String value) {
        return items.stream().filter(item -> id.apply(item).equalsIgnoreCase(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown " + value));
    }

    static List<JSONObject> objects(JSONObject parent, String key) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = parent.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.get(i).toString());
        }
        return list;
    }
}
