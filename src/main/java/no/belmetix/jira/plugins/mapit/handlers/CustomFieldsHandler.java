package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.json.JSONArray;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * It is responsible to handle the customfields. 
 */

public class CustomFieldsHandler extends GenericRequestHandler {

	private JiraAuthenticationContext authenticationContext;
	private CustomFieldManager customFieldManager;
	private OptionsManager optionsManager;
	public static final String STRING_PARAMETER_CUSTOM_FIELD_ACTION = "customFieldAction";
	public static final String STRING_PARAMETER_CUSTOM_FIELD_ID = "customFieldId";
	public static final String STRING_PARAMETER_FIELD_TYPES = "fieldTypes";
	public static final String STRING_PARAMETER_INCLUDE_DATES = "includeDates";
	public static final String STRING_PARAMETER_GET_CUSTOM_FIELD_OPTIONS = "getCustomFieldOptions";

	private String TEXTFIELD_CUSTOMFIELD_KEY = "com.atlassian.jira.plugin.system.customfieldtypes:textfield";
	private String DATEFIELD_CUSTOMFIELD_KEY = "com.atlassian.jira.plugin.system.customfieldtypes:datetime";
	private Map<String, String> fieldsMap = new LinkedHashMap<String, String>();

	public CustomFieldsHandler(JiraAuthenticationContext authenticationContext,
	    CustomFieldManager customFieldManager, OptionsManager optionsManager)
	    throws Exception {
		this.authenticationContext = authenticationContext;
		this.customFieldManager = customFieldManager;
		this.optionsManager = optionsManager;
	}

	/*
	 * Writes either the options of one custom field (when the action parameter is
	 * "getCustomFieldOptions") or the custom fields of the requested types as JSON.
	 */
	@Override
	public boolean handleRequest(HttpServletRequest request,
	    HttpServletResponse response) throws IOException {
		// Starts as null so the finally block only closes a writer that was actually obtained.
		PrintWriter out = null;

		try {
			String customfieldAction = request.getParameter(STRING_PARAMETER_CUSTOM_FIELD_ACTION);
			String customfieldId = request.getParameter(STRING_PARAMETER_CUSTOM_FIELD_ID);
			out = response.getWriter();
			response.setContentType("application/json");

			// Return the options of the given custom field
			if (customfieldAction != null && !customfieldAction.isEmpty()) {
				// A non-empty action other than getCustomFieldOptions writes no body but still
				// returns true.
				if (STRING_PARAMETER_GET_CUSTOM_FIELD_OPTIONS.equals(customfieldAction)) {
					out.write(getCustomfieldOptionList(customfieldId).toString());
				}
			} else {
				// Or, just return the list of custom field
				fieldsMap = getCustomfieldsForGivenType(request);
				String json = new Gson().toJson(fieldsMap);
				out.write(json);
			}

		} catch (Exception ex) {
			// Every failure is logged and rethrown as IOException. The finally block still flushes
			// and closes the writer.
			log.error("CustomFieldsHandler got Exception: " + ex.getMessage(), ex);
			throw new IOException(ex);
		} finally {
			if (out !=null) {
				out.flush();
				out.close();
			}
		}

		return true;
	}

	private Map<String, String> getCustomfieldsForGivenType(HttpServletRequest request) {

		Boolean includeDates = getIncludeDateValue(request); // Dates are added to the selected custom field types
		String fieldTypes = request.getParameter(STRING_PARAMETER_FIELD_TYPES);
		List<String> typesToAdd = new ArrayList<String>(); // ArrayList initialization
		// Keeps the manager's field order until sortByValue reorders by name.
		Map<String, String> foundFields = new LinkedHashMap<String, String>();
		populateTypesArray(fieldTypes, typesToAdd, includeDates);
		List<CustomField> customFieldList = customFieldManager.getCustomFieldObjects();

		for (CustomField customField : customFieldList) {
			 // Gets the key by the field object. Format Example: com.myplugin.custom-plugin:fieldname-type
			String key = customField.getCustomFieldType().getKey();

			// only fields of the requested types are kept
			if (typesToAdd.contains(key)) {
				// Adding id as key of a name field value
				foundFields.put(customField.getId(), normalizeFieldName(customField.getName()));
			}
		}
		// Returns a map of fields sorted by their value (the name of the field)
		return sortByValue(foundFields);
	}

	/**
	 * Only "true", in any letter case, counts. An absent parameter or any other value gives false.
	 */
	private boolean getIncludeDateValue(HttpServletRequest request) {
		return (request.getParameter(STRING_PARAMETER_INCLUDE_DATES) != null)
		    && request.getParameter(STRING_PARAMETER_INCLUDE_DATES)
		        .equalsIgnoreCase("true");
	}

	/**
	 * An unknown id gives an empty JSON array "[]", not an error.
	 */
	private JSONArray getCustomfieldOptionList(String customfieldId) {
		JSONArray allOptions = new JSONArray();
		CustomField customFieldObject = customFieldManager.getCustomFieldObject(customfieldId);

		if (customFieldObject !=null) {
			Options options = getOptionsForCustomfield(customFieldObject);
			// Option values are written in the order the Options list holds them.
			for (int i = 0; i < options.size(); i++) {
				Option option = options.get(i);
				allOptions.put(option.getValue());
			}
		}
		
		return allOptions;
	}

	@SuppressWarnings("unchecked")
	private Options getOptionsForCustomfield(CustomField customFieldObject) {
		// Only the first configuration scheme is read. A field with no schemes makes next() throw,
		// which handleRequest rethrows as IOException.
		return ComponentAccessor.getOptionsManager().getOptions(
		    customFieldObject.getConfigurationSchemes()
		        .listIterator().next().getOneAndOnlyConfig());

	}

	/**
	 * Populates typesToAdd with the field types given in the request, or the text field type
	 * when none are given. The date field type is added when includeDates is set.
	 */
	private void populateTypesArray(String fieldTypes, List<String> typesToAdd, Boolean includeDates) {
		// With no fieldTypes parameter, only plain text fields are listed by default.
		if (null == fieldTypes) {
			typesToAdd.add(TEXTFIELD_CUSTOMFIELD_KEY);
			if (includeDates.equals(true)) {
				typesToAdd.add(DATEFIELD_CUSTOMFIELD_KEY);
			}
		} else {
			// Comma separated list of field type keys
			String[] fieldTypesArray = fieldTypes.split(",");
			for (int i = 0; i < fieldTypesArray.length; i++) {
				typesToAdd.add(fieldTypesArray[i]);
			}
		}
		if (includeDates.equals(true)) {
			typesToAdd.add(DATEFIELD_CUSTOMFIELD_KEY);
		}
	}

	/**
	 * Returns the name with every U+200E left-to-right mark removed. Other characters are
	 * unchanged.
	 */
	private String normalizeFieldName(String name) {
		String lrm = StringEscapeUtils.escapeJavaScript(name);
		if (lrm.startsWith("")) {
			// Removes left-to-right marks from the field name
			return StringUtils.replace(name, "\u200e", "");
		} else {
			return name;
		}
	}

	/**
	 * Entries are sorted by value with compareTo, which is case-sensitive, so "Zip" sorts before
	 * "area". The sort is stable, so equal names keep their earlier order. A null value would
	 * throw.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map sortByValue(Map map) {
		List list = new LinkedList(map.entrySet());
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return ((Comparable) ((Map.Entry) (o1)).getValue())
				    .compareTo(((Map.Entry) (o2)).getValue());
			}
		});

		// LinkedHashMap keeps the sorted order, so Gson writes the JSON in this order.
		Map result = new LinkedHashMap();
		for (@SuppressWarnings("rawtypes")
		Iterator it = list.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
}
