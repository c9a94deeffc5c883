/*
 * Reads a downloaded publication XML file and writes its contents into the local database through
 * the CgDatabase opened in the constructor. importPublication first scans the children of the
 * first Pub element for header values and any Error element, then walks every CGPublication,
 * replacing stored data for its GUID and saving each CGEvent, with its report spec and contact
 * list, before the publication row and its dependency links. Embedded images arrive as Base64
 * text: scaleEncodedImage resizes large ones and re-encodes them, and decodeBase64 turns the
 * result into the stored bytes. Outcomes are integer status codes with text in the UpdateInfo
 * description, and statusMessage maps a status through DownloadStatus to display text.
 */
package app.incaseof.support;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.obsator.incaseof.CgDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import status.DownloadStatus;
import xmlutil.XmlNodeWalker;

/**
 * Each instance holds one open database connection for all its imports; the shown methods open it
 * at construction and never close it.
 */
public class PublicationDownloader {

	/**
	 * Public, so callers share the same open connection that importPublication writes through.
	 */
	public CgDatabase db = null;

	/**
	 * Opens the database right away, so importPublication can run as soon as the object exists.
	 */
	public PublicationDownloader(Context pContext) {
		super();

		db = new CgDatabase(pContext);
		db.open();
	}

	/**
	 * Turns any Serializable object into Java serialization bytes; used for the contact list of
	 * each event before it is stored.
	 */
	public static byte[] serialize(Object obj) {
		ObjectOutputStream out = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			// Closing flushes data that ObjectOutputStream still buffers into bos; reading bos
			// before this could give truncated bytes.
			out.close();

			// Get the bytes of the serialized object
			byte[] buf = bos.toByteArray();

			return buf;
		} catch (IOException ioe) {
			ioe.printStackTrace();

			// On failure the caller gets null, and saveEvent then receives null in place of the
			// contact bytes.
			return null;
		}
	}

	// -------------------------------------------------------------------------
	// importPublication

	public int importPublication(UpdateInfo pUpdateInfo, String pPublicationFileName) {
		// 1 is the success status; it is also what comes back when the file has no Pub element, in
		// which case nothing is saved.
		int lReturnStatus = 1;
		// Cleared first so a description left from an earlier import never survives a successful
		// one.
		pUpdateInfo.setDescription("");

		Document lDocument;
		Element lPubRoot;
		Node lPubNode;

		String lDependPubGUIDlist = null;
		String[] lArrayPUBGUID = null;
		
		String lPubGUID = null;
		String lAuthType = null;
		String lRefGUID = null;
		String lRefPass = null;
		// -1 stays only when neither the header nor an already stored publication gives a
		// sequence.
		int lSequence = -1;
			
		Integer lPublishedID = null;
		Integer lVersion = null;
		String lUpdated = null;

		try {

			DocumentBuilderFactory lDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder lDocumentBuilder = lDocumentBuilderFactory.newDocumentBuilder();

			// parse using builder to get DOM representation of the XML file
			File file_name = new File(pPublicationFileName);

			FileInputStream fis = new FileInputStream(file_name);

			lDocument = lDocumentBuilder.parse(new InputSource(fis));
			fis.close();
			Objects.toString(lDocument);

			// Only the first Pub element is read for header values; any others are ignored here.
			NodeList nodes = lDocument.getElementsByTagName("Pub");
			if (nodes.getLength() > 0) {

				lPubNode = nodes.item(0);
				if (lPubNode.hasChildNodes()) {
					lPubRoot = XmlNodeWalker.firstChildElement(lPubNode);
					Objects.toString(lPubRoot);

					// Walks only element siblings, so text and whitespace nodes between header
					// tags never reach these checks.
					while (lPubRoot != null) {
						if (lPubRoot.getTagName().equalsIgnoreCase("Error")) {
							pUpdateInfo.setDescription(lPubRoot.getTextContent());
							
							// Exact, case-sensitive match on the error text picks status 12; any
							// other Error text gives 2.
							if (pUpdateInfo.getDescription().equals("User Not Authorized for Crisis Plan.")) {
								lReturnStatus = 12;
							} else {
								lReturnStatus = 2;
							}
							// Returns before any CGPublication is processed, so an Error element
							// means nothing is deleted or saved.
							return lReturnStatus;
						} else if (lPubRoot.getTagName().equalsIgnoreCase("PublishedID")) {
							String lPublishedIdText = lPubRoot.getTextContent();
							if (lPublishedIdText != null && !lPublishedIdText.equalsIgnoreCase("")) {
								// A non-numeric value throws NumberFormatException, which the
								// general catch turns into status 8.
								lPublishedID = Integer.parseInt(lPublishedIdText);
							}
						} else if (lPubRoot.getTagName().equalsIgnoreCase("PubGUID")) {
							lPubGUID = lPubRoot.getTextContent();
						} else if (lPubRoot.getTagName().equalsIgnoreCase("Version")) {
							String lVersionText = lPubRoot.getTextContent();
							if (lVersionText != null && !lVersionText.equalsIgnoreCase("")) {
								lVersion = Integer.parseInt(lVersionText);
							}
						} else if (lPubRoot.getTagName().equalsIgnoreCase("Updated")) {
							String lStringUpdated = lPubRoot.getTextContent();

							// Reorder "M/D/YYYY time AM/PM" to "YYYY/MM/DD time AM/PM", zero-padding month and day
							String dateUp[] = lStringUpdated.split("/");
							// For text shaped "M/D/YYYY h:mm AM", dateUp is [M, D, "YYYY h:mm AM"]
							// and time is [YYYY, h:mm, AM]; text with fewer slashes or spaces
							// throws an index exception, ending the import with status 8.
							String time[] = dateUp[2].split(" ");
							
							String mm = "";
							String dd = "";

							if(dateUp[0].length() == 1) { mm = "0"+dateUp[0];}
							if(dateUp[1].length() == 1) { dd = "0"+dateUp[1];}
							// Only one-character parts get a leading zero: month "3" and day "14"
							// give mm "03" and dd "", so the second branch yields "YYYY/03/14 h:mm
							// AM".
							if(mm.length() > 0 && dd.length() > 0) {
								lUpdated = time[0]+"/"+mm+"/"+dd+" "+time[1]+" "+time[2];
							} else if(mm.length() > 0) {
								lUpdated = time[0]+"/"+mm+"/"+dateUp[1]+" "+time[1]+" "+time[2];
							} else if(dd.length() > 0) {
								lUpdated = time[0]+"/"+dateUp[0]+"/"+dd+" "+time[1]+" "+time[2];
							} else {
								lUpdated = time[0]+"/"+dateUp[0]+"/"+dateUp[1]+" "+time[1]+" "+time[2];
							}

						} else if (lPubRoot.getTagName().equalsIgnoreCase("AuthType")) {
							// AuthType from the header is later stored with the publication and
							// passed to every dependency link.
							lAuthType = lPubRoot.getTextContent();
						} else if (lPubRoot.getTagName().equalsIgnoreCase("RefGUID")) {
							lRefGUID = lPubRoot.getTextContent();
						} else if (lPubRoot.getTagName().equalsIgnoreCase("RefPass")) {
							lRefPass = lPubRoot.getTextContent();
						} else if (lPubRoot.getTagName().equalsIgnoreCase("Sequence")) {
							String lSequenceText = lPubRoot.getTextContent();
							if (lSequenceText != null && !lSequenceText.equalsIgnoreCase("")) {
								lSequence = Integer.parseInt(lSequenceText);
							}
						}
							
						lPubRoot = XmlNodeWalker.nextSiblingElement(lPubRoot);
					}
				}

				// get all of the "CGPublication" nodes
				NodeList lPublications = null;
				// Declared outside the CGPublication loop, so a field absent from a later
				// CGPublication keeps the value read for the previous one.
				String lPubTitle = null;
				Integer lPubID = null;
				Integer lOrgID = null;
				String lAppStatus = null;
				Integer lImageID = null;
				String lImageIDFormat = "";
				String lImageIDDescription = "";
				byte[] lImageIDGraphic = null;
				String lBoldColor = null;
				String lMuteColor = null;
				String lBorderColor = null;
				String lTextColor = null;
				String lPassword = null;
				String lOrgName = null;
				String lBoxColor = null;
				String lContentOwnership = null;
				String lGradientBGflag = null;
				String lPlanExpiration = null;
				byte[] lWatermarkIDGraphic = null;
				String lWatermarkIDDescription = null;
				String lWatermarkPosition = null;
				String lWatermarkIDFormat = null;
				String lLayout = null;
				// Starts as "N" so a publication without IsLibraryFlag is stored with that flag.
				String lIsLibraryFlag = "N";
				String lCustomMenu = null;

				// only continue when the Pub node has children
				if (lPubNode.getChildNodes().getLength() > 0) {
					// GET CG PUBLICATION
					lPublications = lDocument.getElementsByTagName("CGPublication");
					// Every CGPublication in the whole document runs the full cycle: read
					// children, save events, save the publication, then register dependencies.
					for (int p = 0; p < lPublications.getLength(); p++) {
						NodeList lPubChildNodes = lPublications.item(p).getChildNodes();

						// ---------------------------------------------------------------------
						// process each CGPublication node

						for (int c = 0; c < lPubChildNodes.getLength(); c++) {

							// All the pieces of a publication contained in CGPublication
							Node lPubChild = lPubChildNodes.item(c);
							
							// Text nodes report names such as "#text", so whitespace between
							// elements matches no branch and is skipped.
							String lNodeName = lPubChild.getNodeName();
							if (lNodeName.equalsIgnoreCase("PubTitle")) {
								lPubTitle = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("PubID")) {
								String lNodeValue = lPubChild.getTextContent();
								if (lNodeValue != null && !lNodeValue.equalsIgnoreCase("")) {
									lPubID = Integer.parseInt(lNodeValue);
								}
							} else if (lNodeName.equalsIgnoreCase("OrgID")) {
								String lNodeValue = lPubChild.getTextContent();
								if (lNodeValue != null && !lNodeValue.equalsIgnoreCase("")) {
									lOrgID = Integer.parseInt(lNodeValue);
								}
							} else if (lNodeName.equalsIgnoreCase("AppStatusCode")) {
								lAppStatus = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("ImageID")) {
								String lNodeValue = lPubChild.getTextContent();
								if (lNodeValue != null && !lNodeValue.equalsIgnoreCase("")) {
									lImageID = Integer.parseInt(lNodeValue);
								}
							} else if (lNodeName.equalsIgnoreCase("ImageIDFormat")) {
								lImageIDFormat = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("ImageIDDescription")) {
								lImageIDDescription = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("ImageIDGraphic")) {
								
								String lNodeValue = lPubChild.getTextContent();
								if (lNodeValue != null && !lNodeValue.equalsIgnoreCase("")) {
									// Scaling works on Base64 text and returns Base64 text, so a
									// second decode is needed to get the bytes passed to
									// savePublication.
									lImageIDGraphic = decodeBase64(scaleEncodedImage(lNodeValue));
								}
							} else if (lNodeName.equalsIgnoreCase("BoldColor")) {
								lBoldColor = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("MuteColor")) {
								lMuteColor = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("BorderColor")) {
								lBorderColor = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("TextColor")) {
								lTextColor = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("Password")) {
								lPassword = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("OrgName")) {
								lOrgName = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("BoxColor")) {
								lBoxColor = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("ContentOwnership")) {
								lContentOwnership = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("GradientBGflag")) {
								lGradientBGflag = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("PlanExpiration")) {
								lPlanExpiration = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("WatermarkIDDescription")) {
								lWatermarkIDDescription = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("watermarkPosition")) {
								lWatermarkPosition = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("WatermarkIDFormat")) {
								lWatermarkIDFormat = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("WatermarkIDGraphic")) {

								String lNodeValue = lPubChild.getTextContent();
								if (lNodeValue != null && !lNodeValue.equalsIgnoreCase("")) {
									lWatermarkIDGraphic = decodeBase64(scaleEncodedImage(lNodeValue));
								}
								
							} else if (lNodeName.equalsIgnoreCase("PubGUID")) {
								lPubGUID = lPubChild.getTextContent();
								// If this GUID is already stored, its saved SEQUENCE replaces the
								// header Sequence, keeping the local position of a re-downloaded
								// publication.
								Cursor pub_info = db.queryPublicationByGuid(lPubGUID);
								if(pub_info.getCount()>0){
									pub_info.moveToFirst();
									// A missing or non-numeric stored value makes parseInt throw,
									// which ends the import with status 8.
									lSequence = Integer.parseInt(db.getColumnValue(pub_info, "SEQUENCE"));
								}
								pub_info.close();
								// Old rows for this GUID are removed here, before the events that
								// follow and the publication row are saved again.
								db.deletePublicationData(lPubGUID);
							} else if (lNodeName.equalsIgnoreCase("layout")) {
								lLayout = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("DependPubGUIDlist")) {
								lDependPubGUIDlist = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("CustomMenu")) {
								lCustomMenu = lPubChild.getTextContent();
							} else if (lNodeName.equalsIgnoreCase("IsLibraryFlag")) {
								// Blank text is normalised to "N" so the stored flag is never
								// empty.
								lIsLibraryFlag = lPubChild.getTextContent();
								if (lIsLibraryFlag == null) lIsLibraryFlag = "N";
								if (lIsLibraryFlag.length() == 0) lIsLibraryFlag = "N";
							} else if (lNodeName.equalsIgnoreCase("CGEvent")) {

								// ---------------------------------------------------------------------
								// process the CGEvents

								String lEventFormGUID = "";
								// Event values are declared inside this branch, so each CGEvent
								// starts from empty defaults instead of carrying over the previous
								// event's values.
								String lEventType = "";
								Integer lEventID = null;
								Integer lEventPubID = null;
								String lEventName = "";
								String lEventDescription = "";
								String lEventImageIDFormat = "";
								String lEventImageIDDescription = "";
								byte[] lEventImageIDGraphic = null;
								String lEventActionImageIDFormat = "";
								String lEventActionImageIDDescription = "";
								byte[] lEventActionImageIDGraphic = null;
								String lEventDiagramIDFormat = "";
								String lEventDiagramIDDescription = "";
								String lDiagramLabel = "";
								byte[] lDiagramIDGraphic = null;
								String lHTMLResponders = "";
								String lEventAltAction = "";
								Integer lEventSeq = null;
								
								// Collects one map per CGContact child of this event; it stays
								// empty when the event has none.
								ArrayList<HashMap<String, String>> lCGContactArrayList = new ArrayList<HashMap<String, String>>();

								NodeList lEventChildren = lPubChild.getChildNodes();
								for (int e = 0; e < lEventChildren.getLength(); ++e) {
									Node lEventChild = lEventChildren.item(e);
									if (lEventChild.getNodeName().equalsIgnoreCase("EventID")) {
										String lNodeValue = lEventChild.getTextContent();
										if (lNodeValue != null && !lNodeValue.equalsIgnoreCase("")) {
											// An EventID that is not a number throws and ends the
											// import with status 8.
											lEventID = Integer.parseInt(lNodeValue);
										}
									} else if (lEventChild.getNodeName().equalsIgnoreCase("PubID")) {
										String lNodeValue = lEventChild.getTextContent();
										if (lNodeValue != null && !lNodeValue.equalsIgnoreCase("")) {
											lEventPubID = Integer.parseInt(lNodeValue);
										}
									} else if (lEventChild.getNodeName().equalsIgnoreCase("EventName")) {
										lEventName = lEventChild.getTextContent();
									} else if (lEventChild.getNodeName().equalsIgnoreCase("HTMLresponders")) {
										lHTMLResponders = lEventChild.getTextContent();
									} else if (lEventChild.getNodeName().equalsIgnoreCase("AltAction")) {
										lEventAltAction = lEventChild.getTextContent();
									} else if (lEventChild.getNodeName().equalsIgnoreCase("EventType")) {
										lEventType = lEventChild.getTextContent();
									} else if (lEventChild.getNodeName().equalsIgnoreCase( "EventDescription")) {
										// Replace replacement characters and escape percent signs
										lEventDescription = lEventChild.getTextContent().replaceAll("\ufffd", "'").replaceAll("\ufffd", "'")
												.replaceAll("\ufffd", "'").replaceAll(" \ufffd ", " - ").replaceAll("\ufffd", "\"")
												.replaceAll("\ufffd", "\"").replaceAll("%", "&#37;").replaceAll("\ufffd", " - ");
									} else if (lEventChild.getNodeName().equalsIgnoreCase("ImageIDFormat")) {
										lEventImageIDFormat = lEventChild.getTextContent();
									} else if (lEventChild.getNodeName().equalsIgnoreCase("ImageIDDescription")) {
										lEventImageIDDescription = lEventChild.getTextContent();
									} else if (lEventChild.getNodeName().equalsIgnoreCase("ImageIDGraphic")) {

										String lNodeValue = lEventChild.getTextContent();
										if (lNodeValue != null && !lNodeValue.equalsIgnoreCase("")) {

											lEventImageIDGraphic = decodeBase64(scaleEncodedImage(lNodeValue));
										}
									} else if (lEventChild.getNodeName().equalsIgnoreCase("ActionImageIDFormat")) {
										lEventActionImageIDFormat = lEventChild.getTextContent();
									} else if (lEventChild.getNodeName().equalsIgnoreCase("ActionImageIDDescription")) {
										lEventActionImageIDDescription = lEventChild.getTextContent();
									} else if (lEventChild.getNodeName().equalsIgnoreCase("ActionImageIDGraphic")) {

										String lNodeValue = lEventChild.getTextContent();
										if (lNodeValue != null && !lNodeValue.equalsIgnoreCase("")) {
											
											lEventActionImageIDGraphic = decodeBase64(scaleEncodedImage(lNodeValue));
										}
									} else if (lEventChild.getNodeName().equalsIgnoreCase("DiagramIDFormat")) {
										lEventDiagramIDFormat = lEventChild.getTextContent();
									} else if (lEventChild.getNodeName().equalsIgnoreCase("DiagramIDDescription")) {
										lEventDiagramIDDescription = lEventChild.getTextContent();
									} else if (lEventChild.getNodeName().equalsIgnoreCase("DiagramLabel")) {
										lDiagramLabel = lEventChild.getTextContent();
									} else if (lEventChild.getNodeName().equalsIgnoreCase("DiagramIDGraphic")) {
										
										String lNodeValue = lEventChild.getTextContent();
										if (lNodeValue != null && !lNodeValue.equalsIgnoreCase("")) {
											
											lDiagramIDGraphic = decodeBase64(scaleEncodedImage(lNodeValue));
										}
									}  else if (lEventChild.getNodeName().equalsIgnoreCase("Sequence")) {
										String lNodeValue = lEventChild.getTextContent();
										if (lNodeValue != null && !lNodeValue.equalsIgnoreCase("")) {
											// Parses the element text a second time; the result
											// equals lNodeValue, already checked to be non-empty.
											lEventSeq = Integer.parseInt(lEventChild.getTextContent());
										}
									}else if (lEventChild.getNodeName().equalsIgnoreCase("LiveForm")) {

										NodeList lLiveFormChildren = lEventChild.getChildNodes();
										// Only FormGUID children are read; if several appear, the
										// last one wins.
										for (int f = 0; f < lLiveFormChildren.getLength(); ++f) {

											Node lLiveFormChild = lLiveFormChildren.item(f);
											if (lLiveFormChild.getNodeName().equalsIgnoreCase("FormGUID")) {
												lEventFormGUID = lLiveFormChild.getTextContent();
											}
										}
									} else if (lEventChild.getNodeName().equalsIgnoreCase("CGReportSpec")) {
										
										String lEventAllowAnonymousYN = "";
										String lEventGetLocationYN = "";
										String lEventIncidentSpec = "";
										// Defaults to 0 when the spec has no CancelCountdownSec;
										// empty or non-numeric text throws and gives status 8.
										Integer lEventCancelCountdownSec = 0;
										String lEventAlertText = "";

										// //////////////////Get Report Spec///////////////////////////////////

										NodeList lEventChildrenVar = lEventChild.getChildNodes();
										for (int r = 0; r < lEventChildrenVar.getLength(); ++r) {

											Node lEventChildVar = lEventChildrenVar.item(r);

											if (lEventChildVar.getNodeName().equalsIgnoreCase("AllowAnonymousYN")) {
												lEventAllowAnonymousYN = lEventChildVar.getTextContent();
											} else if (lEventChildVar.getNodeName().equalsIgnoreCase("GetLocationYN")) {
												lEventGetLocationYN = lEventChildVar.getTextContent();
											} else if (lEventChildVar.getNodeName().equalsIgnoreCase("IncidentSpec")) {
												lEventIncidentSpec = lEventChildVar.getTextContent();
											} else if (lEventChildVar.getNodeName().equalsIgnoreCase("CancelCountdownSec")) {
												lEventCancelCountdownSec = Integer.parseInt(lEventChildVar.getTextContent());
											} else if (lEventChildVar.getNodeName().equalsIgnoreCase("AlertText")) {
												lEventAlertText = lEventChildVar.getTextContent();
											}
										}

										// Saved as soon as the spec is read, using the EventID and
										// PubID seen so far, so those must precede CGReportSpec
										// among the event's children or null ids are passed.
										db.saveReportSpec(lEventPubID, lEventID, lEventCancelCountdownSec,
												lEventAlertText, lEventAllowAnonymousYN, lEventGetLocationYN, lEventIncidentSpec);

										// /////////////////////////END Get Report Spec//////////////////////////////////
									} else if (lEventChild.getNodeName().equalsIgnoreCase("CGContact")) {

										// /////////////////////Get Contacts///////////////////////////////
										HashMap<String, String> contactHashMap = new HashMap<String, String>();

										NodeList lContactChildren = lEventChild.getChildNodes();

										String tag = null;
										String value = null;
										// Maps each known contact child to a fixed lower-camel
										// key; the continue skips unknown children and text nodes,
										// so they add nothing.
										for (int k = 0; k < lContactChildren.getLength(); ++k) {

											Node lContactChild = lContactChildren.item(k);

											String lContactNodeName = lContactChild.getNodeName();
											if (lContactNodeName.equalsIgnoreCase("CommMethodDescr")) {
												tag = "commMethodDescr";
											} else if (lContactNodeName.equalsIgnoreCase("CommNumOrAddr")) {
												tag = "commNumOrAddr";
											} else if (lContactNodeName.equalsIgnoreCase("ResponderOrganization")) {
												tag = "responderOrganization";
											} else if (lContactNodeName.equalsIgnoreCase("ResponderTitle")) {
												tag = "responderTitle";
											} else if (lContactNodeName.equalsIgnoreCase("ResponderName")) {
												tag = "responderName";
											} else if (lContactNodeName.equalsIgnoreCase("Instructions")) {
												tag = "instructions";
											} else {
												continue;
											}

											value = lContactChild.getTextContent();
											// A repeated child overwrites the earlier value under
											// the same key, so each map holds at most six entries.
											contactHashMap.put(tag, value);
										}
										// add hashmap containing contact fields to contacts list
										lCGContactArrayList.add(contactHashMap);
									}
									// ///////////////////END Get Contacts
								}

								// Serialized only after all event children are read, so the stored
								// bytes hold every contact of this event.
								byte[] lData_CGContactArrayList = serialize(lCGContactArrayList);

								// Called once per CGEvent after all its children are read, so
								// field order inside the event does not matter here.
								db.saveEvent(lEventID, lEventPubID, lEventImageIDDescription, lEventDiagramIDFormat,
										lEventDiagramIDDescription, lEventDescription, lEventImageIDFormat, lEventName,
										lDiagramIDGraphic, lEventImageIDGraphic, lEventSeq, lDiagramLabel,
										lData_CGContactArrayList, lEventActionImageIDDescription,
										lEventActionImageIDFormat, lEventActionImageIDGraphic, lHTMLResponders,
										lEventAltAction, lEventFormGUID, lEventType);
							}
						}

						// Runs after every child of this CGPublication, so its events are already
						// saved when the publication row is written.
						db.savePublication(lPubID, lPubTitle, null, lOrgID, lVersion, lAppStatus,
								lUpdated, lImageID, lImageIDFormat,
								lImageIDDescription, lImageIDGraphic, lBoldColor, lMuteColor,
								lBorderColor, lTextColor, lAuthType, lPassword, lOrgName,
								lPubGUID, lPublishedID, lBoxColor, lContentOwnership, lGradientBGflag,
								lPlanExpiration, lWatermarkIDGraphic, lWatermarkIDDescription,
								lWatermarkPosition, lWatermarkIDFormat, lLayout, lSequence, lRefGUID, lRefPass, lIsLibraryFlag, lDependPubGUIDlist, lCustomMenu);

						// Register the publications this one depends on as library publications
						if (lDependPubGUIDlist != null) {
							if (lDependPubGUIDlist.length() > 0) {
								// Lower-cases then splits on commas: "A1,B2" gives ["a1","b2"],
								// while "a1, b2" keeps a leading space on the second entry because
								// nothing is trimmed.
								lArrayPUBGUID = lDependPubGUIDlist.toLowerCase().split(",");

								for (int q = 0; q < lArrayPUBGUID.length; q++) {
									// Each dependency is linked to this publication's GUID
									// together with its password and auth type.
									db.addLibraryPublication(lArrayPUBGUID[q], lPubGUID, lPassword, lAuthType);
								}
							}
						}
					}
				}
			}

		} catch (SAXParseException spe) {
			pUpdateInfo.setDescription(spe.getMessage());
			// XML parse failures return 5, with the parser's message as the description.
			return 5;
		} catch (Exception e) {
			e.toString();
			Arrays.toString(e.getStackTrace());
			// Any other exception, including number parsing, Base64 and database errors, returns 8
			// with the exception message as description.
			lReturnStatus = 8;
			pUpdateInfo.setDescription(e.getMessage());
			return lReturnStatus;
		}

		// Success always leaves an empty description.
		pUpdateInfo.setDescription("");
		return lReturnStatus;
	}

	public byte[] decodeBase64(String encode) {

		// Uses the platform Base64 decoder with default flags; malformed input throws, which
		// importPublication reports as status 8.
		byte[] bytes = Base64.decode(encode.getBytes(), Base64.DEFAULT);
		return bytes;
	}

	public String statusMessage(int pStatus) {
		// Kept when the index from DownloadStatus.ordinal falls outside 0 to 12.
		String MESSAGE = "Unexpected Status";

		// The switch keys on the index that DownloadStatus.ordinal returns for the status, not on
		// the raw status number.
		switch (DownloadStatus.ordinal(pStatus)) {
		case 0:
			MESSAGE = "Successfully downloaded and saved";
			break;
		case 1:
			MESSAGE = "Password was incorrect";
			break;
		case 2:
			MESSAGE = "Password has changed.  Please enter the new password when prompted.";
			break;
		case 3:
			MESSAGE = "Network failure.  Please try again later.";
			break;
		case 4:
			MESSAGE = "Error saving Crisis Guide Publication, please try again later.";
			break;
		case 5:
			MESSAGE = "Error saving Crisis Guide Event, please try again later.";
			break;
		case 6:
			MESSAGE = "Error saving Crisis Guide Contact, please try again later.";
			break;
		case 7:
			MESSAGE = "Error saving Crisis Guide, please try again later.";
			break;
		case 8:
			MESSAGE = "This Crisis Guide version is already installed.";
			break;
		case 9:
			MESSAGE = "Password was incorrect.";
			break;
		case 10:
			MESSAGE = "Downloading Crisis Guide . . .";
			break;
		case 11:
			MESSAGE = "User Not Authorized for Crisis Plan.";
			break;
		case 12:
			MESSAGE = "Waiting for Download";
			break;
		}

		return MESSAGE;

	}
	
	/**
	 * Takes Base64 image text and always returns Base64 text, resized only when the picture is
	 * larger than 400 pixels on either side.
	 */
	public String scaleEncodedImage(String pImageIDGraphic){
		byte[] lByteImageIDGraphic = Base64.decode(pImageIDGraphic.getBytes(), Base64.DEFAULT);
		BitmapFactory.Options options=new BitmapFactory.Options();
		// Returns null when the bytes are not a decodable image, which sends control to the final
		// return.
		Bitmap image = BitmapFactory.decodeByteArray(lByteImageIDGraphic, 0, lByteImageIDGraphic.length, options);

		if(image != null){
			Bitmap scaled_image;
			/*to resize a bitmap*/
			int new_height;
			int new_width;
			int scale_size = 960;
			int get_height = image.getHeight();
			int get_width = image.getWidth();

			// Images up to 400 by 400 skip scaling; anything larger on either side is scaled.
			if(get_height > 400 || get_width > 400) {

				// The longer side becomes 960 and the other keeps the aspect ratio with integer
				// division: 1200x800 gives 960x640, 300x500 gives 576x960. Images between 401 and
				// 960 pixels are therefore enlarged.
				if(get_width > get_height)	{
					new_width = scale_size;
					new_height = (get_height * new_width) / get_width;
				} else {
					new_height = scale_size;
					new_width = (get_width * new_height) / get_height;
				}

				/*to create a scale bitmap*/
				scaled_image = Bitmap.createScaledBitmap(image, new_width, new_height, false);
				// The scaled bitmap is written as PNG, a lossless format, so the quality value 100
				// has no effect on the pixels.
				ByteArrayOutputStream bos_image = new ByteArrayOutputStream();
				/*just compress the image,iamge quality is 100 percent*/
				scaled_image.compress(Bitmap.CompressFormat.PNG,100,bos_image);
				/*convert to byte array, return byte array*/
				byte[] array_scaled_image = bos_image.toByteArray();
				System.gc();
				// NO_WRAP produces Base64 without line breaks, the form decodeBase64 then
				// receives.
				return Base64.encodeToString(array_scaled_image, Base64.NO_WRAP);
			}

			// small images are returned unchanged
			return pImageIDGraphic;
		}
		
		// Non-image data is re-encoded from its decoded bytes, which drops any line breaks the
		// original text had but keeps the same content.
		return Base64.encodeToString(lByteImageIDGraphic, Base64.NO_WRAP);
	}
}
