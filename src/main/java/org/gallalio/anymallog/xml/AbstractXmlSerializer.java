package org.gallalio.anymallog.xml;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gallalio.anymallog.config.AnymallogConfiguration;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.data.Type;
import org.xmlpull.v1.XmlSerializer;

/**
 * A super class for xml serializer creations. It implements some base cases for
 * the creation of xml elements and attributes.
 * 
 */
public abstract class AbstractXmlSerializer implements XmlDefinitions {

	/**
	 * The serializer logging interface.
	 */
	private static Logger log = Logger.getLogger(AbstractXmlSerializer.class
			.getName());

	/**
	 * Internal method for the creation of type elements.
	 * 
	 * @param serializer
	 *            the serializer object where the values should be added to
	 * @param namespace
	 *            the namespace of the serializer element used
	 * @param typeAsString
	 *            the content of the type element to create
	 * @return the serializer object with the added type elements
	 * @throws IOException 
	 */
	protected XmlSerializer writeTypeElement(XmlSerializer serializer,
			String namespace, String typeAsString) throws IOException {
		// Writes only the text content, with no attributes. The namespace is the caller's.
		serializer.startTag(namespace, "type");
		serializer.text(typeAsString);
		serializer.endTag(namespace, "type");

		if (log.isLoggable(Level.FINE)) {
			log.fine("Wrote type element with content : " + typeAsString);
		}

		// The same serializer is returned so calls can be chained.
		return serializer;
	}

	/**
	 * Internal method for the creation of type elements.
	 * 
	 * @param serializer
	 *            the serializer object where the values should be added to
	 * @param namespace
	 *            the namespace of the serializer element used
	 * @param type
	 *            the type definition used for creation of the type
	 * @return the serializer object with the added type elements
	 * @throws IOException 
	 */
	protected XmlSerializer writeTypeElement(XmlSerializer serializer,
			String namespace, Type type) throws IOException {
		// Attributes must be written right after startTag and before text, as XmlSerializer
		// requires. Unlike the communication and parameter attributes, these use the element's
		// namespace.
		serializer.startTag(namespace, "type");
		serializer.attribute(namespace, "access", type
				.getAccess().value());
		serializer.attribute(namespace, "nonrestrictive",
				Boolean.toString(type.isNonRestrictive()));
		// Type, its access and its description must be non-null. Any NullPointerException
		// propagates to the caller.
		serializer.text(type.getDescription().getTypeAsString());
		serializer.endTag(namespace, "type");

		if (log.isLoggable(Level.FINE)) {
			log.fine("Wrote type element with content : "
					+ type.getDescription().getTypeAsString()
					+ "and attributes access: " + type.getAccess().value()
					+ " and nonrestrictive: "
					+ Boolean.toString(type.isNonRestrictive()));
		}

		return serializer;
	}

	/**
	 * Method which creates the start tag element for the basic information used
	 * for identification for querying.
	 * 
	 * @param serializer
	 *            the serializer object where the values should be added to
	 * @param configuration
	 *            the configuration providing the information required for their
	 *            creation (id, version, clientcase)
	 * @param namespace
	 *            the namespace of the serializer element used
	 * @return the serializer object with the added query elements
	 * @throws IOException 
	 */
	protected XmlSerializer writeCommunicationStartTag(
			XmlSerializer serializer, AnymallogConfiguration configuration,
			String namespace) throws IOException {

		// The identifying values come from the configuration and are passed on unchanged.
		writeCommunicationStartTag(serializer, namespace, configuration
				.getClientID(), configuration.getClientVersion(), configuration
				.getClientPlatform());

		return serializer;

	}

	/**
	 * Method which creates the start tag element for the basic information used
	 * for identification for querying.
	 * 
	 * @param serializer
	 *            the serializer object where the values should be added to
	 * @param namespace
	 *            the namespace of the serializer element used
	 * @param clientId
	 *            the client id
	 * @param clientVersion
	 *            the client version
	 * @param platform
	 *            the client platform
	 * @return the serializer object with the added query elements
	 * @throws IOException 
	 */
	protected XmlSerializer writeCommunicationStartTag(
			XmlSerializer serializer, String namespace, String clientId,
			String clientVersion, String platform) throws IOException {

		// The communication element is left open. The caller writes the body and then calls
		// writeCommunicationEndTag with the same namespace so the tags match.
		serializer.startTag(namespace, "communication");
		
		// These attributes use the empty namespace, so they are written unqualified.
		serializer.attribute("", "id", clientId);
		serializer.attribute("", "version", clientVersion);
		serializer.attribute("", "client", platform);

		if (log.isLoggable(Level.FINE)) {
			log.fine("Wrote communication with attributes id: " + clientId
					+ ", version: " + clientVersion + ", client: " + platform);
		}

		return serializer;

	}

	/**
	 * Method which creates the end tag element of the communication element.
	 * 
	 * @param serializer
	 *            the serializer object where the values should be added to
	 * @param namespace
	 *            the namespace of the serializer element used
	 * @return the serializer object with the added query elements
	 * @throws IOException 
	 */
	protected XmlSerializer writeCommunicationEndTag(XmlSerializer serializer,
			String namespace) throws IOException {

		// Must pair with an earlier writeCommunicationStartTag on the same serializer and
		// namespace.
		serializer.endTag(namespace, "communication");

		if (log.isLoggable(Level.FINE)) {
			log.fine("Wrote communication");
		}

		return serializer;

	}

	/**
	 * Method which creates the parameter information required for queries of
	 * special nature.
	 * 
	 * @param serializer
	 *            the serializer object where the values should be added to
	 * @param namespace
	 *            the namespace of the serializer element used
	 * @param parameters
	 *            the parameters to add to the serializer
	 * @return the serializer object with the added query elements
	 * @throws IOException 
	 */
	protected XmlSerializer writeParameters(XmlSerializer serializer,
			String namespace, List<Parameter<?>> parameters) throws IOException {

		// A null or empty list writes nothing.
		if (parameters != null) {
			for (Parameter<?> param : parameters) {
				// create the entry element
				serializer.startTag(namespace, "parameter");
				serializer.attribute("", "name", param
						.getParameterName());
				serializer.attribute("", "type", param
						.getParameterValueType().getStringValue());
				// The info attribute is left out when null, while name and type are always
				// written. All attributes must come before the text.
				if (param.getParameterInfo() != null)
					serializer.attribute("", "info", param
							.getParameterInfo());
				// The value's toString() becomes the element text, so a null value throws here.
				serializer.text(param.getParameterValue().toString());
				serializer.endTag(namespace, "parameter");
			}
		}

		return serializer;
	}

}
