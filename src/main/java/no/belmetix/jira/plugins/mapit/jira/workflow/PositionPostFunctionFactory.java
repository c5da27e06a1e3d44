/*
 * Builds the configuration screen values and the stored argument for the
 * overwrite_previous_position setting, which ImagePositionPostFunction reads. The setting defaults
 * to false.
 */
package no.belmetix.jira.plugins.mapit.jira.workflow;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.HashMap;
import java.util.Map;

public class PositionPostFunctionFactory extends AbstractWorkflowPluginFactory
		implements WorkflowPluginFunctionFactory {
	public static final String FIELD_MESSAGE = "overwrite_previous_position";

	/**
	 * The input screen starts with overwrite set to false.
	 */
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		velocityParams.put("overwrite", "false");
		velocityParams.put("FIELD_MESSAGE", "overwrite_previous_position");
		
	}

	/**
	 * Edit first applies the input default. The view step then replaces it with the stored
	 * argument when one exists.
	 */
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams,
			AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	protected void getVelocityParamsForView(Map<String, Object> velocityParams,
			AbstractDescriptor descriptor) {
		// Only function descriptors carry the args map read below; any other descriptor type is
		// rejected.
		if (!(descriptor instanceof FunctionDescriptor))
			throw new IllegalArgumentException(
					"Descriptor must be a FunctionDescriptor.");

		FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
		String message = (String) functionDescriptor.getArgs().get(
				"overwrite_previous_position");
		if (message != null)
			velocityParams.put("overwrite", message);
	}

	/**
	 * Stores the submitted value under overwrite_previous_position. If extracting a single value
	 * throws IllegalArgumentException, false is stored instead.
	 */
	public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
		Map params = new HashMap();
		try {
			String message = extractSingleParam(formParams, FIELD_MESSAGE);
			params.put("overwrite_previous_position", message);
		} catch (IllegalArgumentException e) {
			params.put("overwrite_previous_position", "false");
		}
		
		return params;
	}
}
