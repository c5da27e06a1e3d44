/*
 * Fills an issue's latitude and longitude custom fields from the GPS EXIF data in its image
 * attachments during a workflow transition. The constructor resolves both fields from application
 * properties. If a position already exists, execute first checks the overwrite_previous_position
 * argument, which PositionPostFunctionFactory stores. It then sorts the attachments newest first
 * and streams each one through the metadata reader. The first attachment whose GPS data holds a
 * non-zero location sets and persists both fields, and this ends the loop.
 */
package no.belmetix.jira.plugins.mapit.jira.workflow;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.GpsDirectory;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class ImagePositionPostFunction extends AbstractJiraFunctionProvider {
	private static final Logger log = Logger
			.getLogger(ImagePositionPostFunction.class);

	private final AttachmentManager attachmentManager;

	private final CustomField latField;
	private final CustomField lonField;

	public ImagePositionPostFunction(CustomFieldManager cfm,
			ApplicationProperties appProps,
			AttachmentManager pAttachmentManager) {

		latField = cfm
				.getCustomFieldObject(appProps
						.getString("paramConfigCustomfieldLatitudeCoordinate"));
		lonField = cfm
				.getCustomFieldObject(appProps
						.getString("paramConfigCustomfieldLongitudeCoordinate"));
		attachmentManager = pAttachmentManager;

	}

	@Override
	@SuppressWarnings("deprecation")
	public void execute(Map transientVars, final Map args, PropertySet prpst)
			throws WorkflowException {

		final MutableIssue issue = getIssue(transientVars);

		if (log.isDebugEnabled()) {
			log.debug("Executing Mapit: Set issue position from image EXIF data on "
					+ issue.getKey());
		}

		// issue has existing position
		if (latField.hasValue(issue) || lonField.hasValue(issue)) {
			String overwrite = (String) args.get("overwrite_previous_position");
			// if overwrite is not configured, end function
			if (overwrite == null) {
				log.error("Mapit: Set issue position from image EXIF data not configured whether to overwrite existing position or not");
				return;
			// if overwrite is not true, end function
			} else if (!overwrite.equals("true")) {
				if (log.isDebugEnabled()) {
					log.debug("Mapit: skipping post function because overwrite is false and lat or long contains values");
				}
				return;
			}
		}

		// get attachments
		ArrayList<Attachment> attachments = null;
		// Any failure while reading the attachment list ends the function with nothing changed.
		try {
			attachments = new ArrayList<Attachment>(issue.getAttachments());
		} catch (Throwable e) {
			log.error(
					"Mapit: ImagePositionPostFunction feilet under henting av attachments "
							+ e.getMessage(), e);
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Found " + attachments.size() + " attachments");
		}

		// Sorted by creation time, latest first, so the most recently added image that has a
		// usable position is the one applied.
		Collections.sort(attachments, new Comparator<Attachment>() {

			public int compare(Attachment a1, Attachment a2) {
				return a2.getCreated().compareTo(a1.getCreated());
			}
		});

		for (Iterator<Attachment> i = attachments.iterator(); i.hasNext();) {
			final Attachment attachment = i.next();
			try {
				// streamAttachmentContent passes the content stream to the consumer and returns
				// its Boolean. That Boolean is true only when a position was written.
				Boolean found = attachmentManager
						.streamAttachmentContent(attachment,
								new InputStreamConsumer<Boolean>() {
									public Boolean withInputStream(
											InputStream input) throws IOException {
										try {
											Metadata metadata = ImageMetadataReader
													.readMetadata(input);
                                            if(log.isDebugEnabled()){
                                                log.debug("        Reading image file " + attachment.getFilename());}
											Collection<GpsDirectory> gpsDirectories = metadata
													.getDirectoriesOfType(GpsDirectory.class);
											// A null collection means there is no GPS data.
											// Otherwise each directory is checked in turn, and the
											// first with a non-null, non-zero location is used.
											if (gpsDirectories == null) {
												return false;
											}
											for(GpsDirectory gpsDirectory: gpsDirectories) {
												GeoLocation geoLocation = gpsDirectory
													.getGeoLocation();
												// isZero rejects a 0,0 location, which counts as
												// having no position.
												if ((geoLocation != null)
														&& !geoLocation.isZero()) {
	                                                if (log.isDebugEnabled()) {
	                                                    log.debug("        Found position " + geoLocation.getLatitude() + ", " + geoLocation.getLongitude());
	                                                }

													// Values are stored as decimal text from
													// Double.toString; for example, the latitude 59.5 is
													// stored as "59.5".
													issue.setCustomFieldValue(
															latField,
															Double.toString(geoLocation
																	.getLatitude()));
													issue.setCustomFieldValue(
															lonField,
															Double.toString(geoLocation
																	.getLongitude()));

													// setCustomFieldValue only records the change on the
													// issue. updateValue, given the recorded
													// ModifiedValue for each field, then writes the
													// value through the field itself. The change holder
													// is not read afterwards.
													Map<String, ModifiedValue> modifiedFields = issue.getModifiedFields();
													DefaultIssueChangeHolder holder = new DefaultIssueChangeHolder();
													ModifiedValue modifiedValue;
													modifiedValue = modifiedFields.get(latField.getId());

													latField.updateValue(null, issue, modifiedValue, holder);

													modifiedValue = modifiedFields.get(lonField.getId());
													lonField.updateValue(null, issue, modifiedValue, holder);

													return true;
												}
											}
										} catch (ImageProcessingException e) {
											// Attachments that are not readable images are logged
											// at debug level and return false, so the loop moves
											// on to the next one.
											log.debug(e);
										}
										return false;
									}
								});

				// Stops at the first attachment that yielded a position, so older images cannot
				// overwrite it.
				if (found) {
					
					break;
				}
			} catch (IOException e) {
				// unreadable attachment, try the next one
			}
		}
	}
}
