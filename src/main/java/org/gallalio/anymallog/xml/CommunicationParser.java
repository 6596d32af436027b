/*
 * Turns one XML "communication" message into a typed Communication object. It handles pull-parser
 * events for start tags, text and end tags. Small elements are read directly into fields: the
 * communication attributes, type, status and filecontent. Larger payload elements are handed to a
 * nested parser that reads from the same XmlPullParser, and its result is stored. When the
 * communication element closes, the stored pieces are combined according to the last content type
 * seen. Most per-message fields are then cleared so the instance can parse another message.
 */
package org.gallalio.anymallog.xml;

import de.soltevo.util.Base64;
import de.soltevo.util.FileUtil;
import de.soltevo.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gallalio.anymallog.data.AccessType;
import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.data.Configuration;
import org.gallalio.anymallog.data.ContentType;
import org.gallalio.anymallog.data.Filecontent;
import org.gallalio.anymallog.data.GuiComponent;
import org.gallalio.anymallog.data.LocalizedConfiguration;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.SightingSet;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.data.Status;
import org.gallalio.anymallog.data.StatusCode;
import org.gallalio.anymallog.data.Type;
import org.gallalio.anymallog.enums.CommunicationType;
import org.xmlpull.v1.XmlPullParser;

/**
 * State collects across callbacks, so an instance must handle only one parse at a time. getResult
 * is only meaningful after the closing communication tag has been seen.
 */
public class CommunicationParser extends CallbackXmlParser implements XmlDefinitions {
    private static final String ClientTypeDefault = "Unknown";
    private static final String ClientVersionDefault = "0.0";
    /**
     * Shared with the inner ConfigurationListParser, which logs through CommunicationParser.log.
     */
    private static Logger log = Logger.getLogger(CommunicationParser.class.getName());
    // Communication
    private String clientId = null, clientVersion = ClientVersionDefault, clientType = null;
    // Type
    private boolean typeNonRestrictive = false;
    /**
     * Type fields keep their defaults (Private, non-restrictive) when the type tag has no matching
     * attributes, and they are restored after each closing type tag.
     */
    private AccessType typeAccessType = AccessType.Private;
    private CommunicationType typeDescription = null;
    private Type type = null;
    // Status
    private String statusInformation = null;
    private StatusCode statusCode = null;
    // Sightings
    private ArrayList<Sighting> parsedSightings = null;
    private ArrayList<SpeciesConfiguration> parsedSpeciesConfiguration = null;
    private ArrayList<Configuration> parsedConfigurationList = null;
    private ArrayList<SpeciesInformation> parsedSpeciesInformationList = null;
    // GuiComponent
    private ArrayList<GuiComponent> parsedGuiComponents = null;
    // Parameters
    private ArrayList<Parameter<?>> parsedParameters = null;
    private SightingSet parsedSightingSet = null;
    // Filecontent
    private String tempFilePath = null;
    private String picturePath = null;
    private String filename = null;
    /**
     * Starts non-null so a filecontent Communication always carries a list, even an empty one.
     * reset replaces it rather than clearing it, so a list already handed out is left untouched.
     */
    private ArrayList<Filecontent> filecontent = new ArrayList<Filecontent>();
    private String pathToFileContent = null;
    // Container state
    private ContentType foundContentType = ContentType.None;
    // Result
    private Communication<?> parsedCommunication = null;

    public CommunicationParser() {
    }

    /**
     * tempFilePath is where decoded filecontent is written, and both paths are passed to the
     * species parsers. With the no-arg constructor tempFilePath is null, and filecontent text is
     * then never written.
     */
    public CommunicationParser(final String tempFilePath, final String picturePath) {
        this.tempFilePath = tempFilePath;
        this.picturePath = picturePath;
    }

    /**
     * Clearing the result first means a message without a closing communication tag, or without
     * recognised content, leaves getResult null rather than returning the previous message.
     */
    public void parseCommunication(final Reader xmlReader) {
        parsedCommunication = null;
        super.parse(xmlReader);
    }

    public void parseCommunication(final Reader xmlReader, final boolean closeStreamWhenFinished) {
        parsedCommunication = null;
        // The flag stays set on the inherited field, so a later call to the one-argument overload
        // keeps whatever value was last given here.
        this.closeStreamAfterParse = closeStreamWhenFinished;
        super.parse(xmlReader);
    }

    public Communication<?> getResult() {
        return parsedCommunication;
    }

    @SuppressWarnings("unchecked")
    public <T> Communication<T> getResult(final Class<T> responseType) {
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Returning parsed response for type: " + responseType);
        }
        return (Communication<T>) parsedCommunication;
    }

    @Override
    protected void processStartElement(final XmlPullParser parser) {
        super.processStartElement(parser);
        if ("communication".equals(currentStartTag)) {
            // Attributes are read only if at least one is present. A communication tag with no
            // attributes keeps the values set by reset (clientId null, version "0.0").
            if (parser.getAttributeCount() > 0) {
                // Reading attributes...
                String idAttribute = parser.getAttributeValue("", "id");
                if (idAttribute != null && idAttribute.length() > 0) {
                    clientId = idAttribute;
                } else {
                    log.severe("No client id attribute found in communication tag.");
                }
                String versionAttribute = parser.getAttributeValue("", "version");
                if (versionAttribute != null && versionAttribute.length() != 0) {
                    clientVersion = versionAttribute;
                } else {
                    log.info("No client version attribute in communication tag found, setting to default: " + ClientVersionDefault);
                    // Set again explicitly so an empty version attribute still yields the default.
                    clientVersion = ClientVersionDefault;
                }
                String clientTypeAttribute = parser.getAttributeValue("", "client");
                if (clientTypeAttribute != null && clientTypeAttribute.length() > 0) {
                    clientType = clientTypeAttribute;
                } else {
                    log.info("No client type attribute in communication tag found, setting to default: " + ClientTypeDefault);
                }
            }
        } else if ("type".equals(currentStartTag)) {
            if (parser.getAttributeCount() > 0) {
                String accessAttributeAsString = parser.getAttributeValue("", "access");
                if (accessAttributeAsString != null && accessAttributeAsString.length() > 0) {
                    // An access attribute that is absent or empty leaves the previous
                    // typeAccessType, which is Private after construction or after a closing type
                    // tag.
                    typeAccessType = AccessType.fromValue(accessAttributeAsString);
                }
                String nonRestrictiveAttributeAsString = parser.getAttributeValue("", "nonrestrictive");
                if (nonRestrictiveAttributeAsString != null && nonRestrictiveAttributeAsString.length() > 0) {
                    typeNonRestrictive = Boolean.parseBoolean(nonRestrictiveAttributeAsString);
                }
            }
        } else if ("sighting".equals(currentStartTag)) {
            foundContentType = ContentType.Sighting;
            SightingParser sightingParser = new SightingParser();
            // The nested parser consumes the sighting element from the shared pull parser.
            // skipNextCall is set on every branch where a nested parser has read, and is left to
            // the base class.
            sightingParser.parseFromParser(parser);
            parsedSightings = sightingParser.getResult();
            skipNextCall = true;
        } else if ("status".equals(currentStartTag)) {
            // Text and the closing tag for status are read later in processText and
            // processEndElement. Only the status code comes from here.
            foundContentType = ContentType.Status;
            // The code is read only when the tag has exactly one attribute. A status tag with
            // statuscode plus any other attribute leaves statusCode null.
            if (parser.getAttributeCount() == 1) {
                String statusCodeValue = parser.getAttributeValue("", "statuscode");
                if (statusCodeValue != null && statusCodeValue.length() > 0) {
                    statusCode = StatusCode.fromValue(statusCodeValue);
                }
            }
        } else if ("speciesconfiguration".equals(currentStartTag)) {
            foundContentType = ContentType.SpeciesConfiguration;
            // Receives the same temporary and picture paths as this parser, so those sub-parsers
            // can store files in the same places.
            SpeciesConfigurationParser configParser = new SpeciesConfigurationParser(tempFilePath, picturePath);
            configParser.parseFromParser(parser);
            parsedSpeciesConfiguration = configParser.getResult();
            skipNextCall = true;
        } else if ("configurationlist".equals(currentStartTag)) {
            foundContentType = ContentType.ConfigurationList;
            ConfigurationListParser listParser = new ConfigurationListParser();
            listParser.parseFromParser(parser);
            parsedConfigurationList = listParser.getResult();
            skipNextCall = true;
        } else if ("species".equals(currentStartTag)) {
            foundContentType = ContentType.SpeciesList;
            SpeciesParserBase speciesParser = new SpeciesParserBase(this.tempFilePath, this.picturePath);
            speciesParser.parseFromParser(parser);
            parsedSpeciesInformationList = speciesParser.getResult();
            skipNextCall = true;
        } else if ("filecontent".equals(currentStartTag)) {
            foundContentType = ContentType.Filecontent;
            if (parser.getAttributeCount() > 0) {
                // With any attribute present the name is taken, and it may be null if that
                // attribute is not "name". A null filename makes processText skip writing and the
                // closing tag skip adding an entry.
                filename = parser.getAttributeValue("", "name");
            } else {
                log.severe("Missing name attribute in filecontent tag!");
            }
        } else if ("sightingset".equals(currentStartTag)) {
            foundContentType = ContentType.SightingSet;
            SightingSetParser sightingSetParser = new SightingSetParser();
            sightingSetParser.parseFromParser(parser);
            parsedSightingSet = sightingSetParser.getResult();
            skipNextCall = true;
        } else if ("guicomponent".equals(currentStartTag)) {
            foundContentType = ContentType.GuiComponentList;
            GuiComponentParser componentParser = new GuiComponentParser();
            componentParser.parseFromParser(parser);
            parsedGuiComponents = componentParser.getResult();
            skipNextCall = true;
        } else if ("parameter".equals(currentStartTag)) {
            foundContentType = ContentType.ParameterList;
            ParameterListParser parameterParser = new ParameterListParser();
            parameterParser.parseFromParser(parser);
            parsedParameters = parameterParser.getParameters();
            skipNextCall = true;
        }
    }

    @Override
    protected void processText(final XmlPullParser parser) {
        if ("type".equals(currentStartTag)) {
            // Text inside type sets only the description. The Type object is assembled at the
            // closing type tag, together with the attributes read at its start.
            typeDescription = CommunicationType.getTypeFromString(parser.getText());
        } else if ("status".equals(currentStartTag)) {
            statusInformation = parser.getText();
        } else if ("filecontent".equals(currentStartTag) && tempFilePath != null
                && filename != null) {
            // The path is built from the untrusted filename, so it is checked against tempFilePath
            // before anything is created or written.
            pathToFileContent = tempFilePath + File.separator + filename;
            File tempFileContent = new File(pathToFileContent);
            // A trailing separator is added here, and isInsideDirectory adds one after
            // canonicalising as well. A name such as "../x" resolves outside the directory and is
            // refused.
            boolean process = isInsideDirectory(new File(tempFilePath + File.separator), tempFileContent);
            if (process && !tempFileContent.exists()) {
                // A file is created only if it is missing; the boolean result gates the decode. If
                // creation fails, nothing is written and the failure is logged below.
                process = FileUtil.createNewFile(tempFileContent, true);
            }
            if (process) {
                try {
                    // The element text is treated as Base64 and decoded straight into the file at
                    // pathToFileContent.
                    Base64.decodeToFile(parser.getText(), pathToFileContent);
                } catch (IOException ioexc) {
                    log.severe("Failed to write filecontent: " + ioexc);
                }
            } else {
                log.severe("Failed to write filecontent to destination: " + pathToFileContent);
            }
        }
    }

    @Override
    protected void processEndElement(final XmlPullParser parser) {
        super.processEndElement(parser);
        // If several payload elements appear in one communication, foundContentType holds the last
        // one, and only that payload is wrapped.
        if ("communication".equals(currentEndTag)) {
            switch (foundContentType) {
                case Sighting:
                    parsedCommunication = new Communication<ArrayList<Sighting>>(clientId, clientVersion, clientType, type, foundContentType, parsedSightings);
                    break;
                case SpeciesConfiguration:
                    parsedCommunication = new Communication<ArrayList<SpeciesConfiguration>>(clientId, clientVersion, clientType, type, foundContentType, parsedSpeciesConfiguration);
                    break;
                case ConfigurationList:
                    parsedCommunication = new Communication<ArrayList<Configuration>>(clientId, clientVersion, clientType, type, foundContentType, parsedConfigurationList);
                    break;
                case Status:
                    // Built from the code and text collected separately from the status start tag
                    // and text. Either one may be null if it was missing.
                    Status status = new Status(statusCode, statusInformation);
                    parsedCommunication = new Communication<Status>(clientId, clientVersion, clientType, type, foundContentType, status);
                    break;
                case Filecontent:
                    parsedCommunication = new Communication<ArrayList<Filecontent>>(clientId, clientVersion, clientType, type, foundContentType, filecontent);
                    break;
                case SpeciesList:
                    parsedCommunication = new Communication<ArrayList<SpeciesInformation>>(clientId, clientVersion, clientType, type, foundContentType, parsedSpeciesInformationList);
                    break;
                case SightingSet:
                    parsedCommunication = new Communication<SightingSet>(clientId, clientVersion, clientType, type, foundContentType, parsedSightingSet);
                    break;
                case ParameterList:
                    parsedCommunication = new Communication<ArrayList<Parameter<?>>>(clientId, clientVersion, clientType, type, foundContentType, parsedParameters);
                    break;
                case GuiComponentList:
                    parsedCommunication = new Communication<ArrayList<GuiComponent>>(clientId, clientVersion, clientType, type, foundContentType, parsedGuiComponents);
                    break;
                default:
                    break;
            }
            // Runs after parsedCommunication is assigned, so the result survives the clearing of
            // per-message fields.
            reset();
        } else if ("type".equals(currentEndTag)) {
            // Captures the three type values and then restores their defaults. A second type tag
            // therefore does not inherit the access or flag of the first.
            type = new Type(typeDescription, typeAccessType, typeNonRestrictive);
            typeDescription = null;
            typeAccessType = AccessType.Private;
            typeNonRestrictive = false;
        } else if ("filecontent".equals(currentEndTag)) {
            if (filename != null) {
                // pathToFileContent is still null here if no text was written, for example when
                // tempFilePath is null. The entry is then added with a null path.
                filecontent.add(new Filecontent(filename, pathToFileContent));
            }
            filename = null;
            pathToFileContent = null;
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the prefix test.
     * The separator is appended so that a directory "/tmp/a" does not match "/tmp/ab/file". If
     * resolution fails, this returns false, which blocks the write.
     */
    private static boolean isInsideDirectory(final File directory, final File file) {
        try {
            String directoryPath = directory.getCanonicalPath();
            if (!directoryPath.endsWith(File.separator)) {
                directoryPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(directoryPath);
        } catch (IOException ioexc) {
            log.severe("Failed to resolve filecontent destination: " + ioexc);
            return false;
        }
    }

    /**
     * Restores per-message fields to their construction values. closeStreamAfterParse and
     * parsedCommunication are not touched here.
     */
    private void reset() {
        this.clientId = null;
        this.clientVersion = ClientVersionDefault;
        this.clientType = null;
        this.typeNonRestrictive = false;
        this.typeAccessType = AccessType.Private;
        this.typeDescription = null;
        this.type = null;
        this.statusInformation = null;
        this.statusCode = null;
        this.parsedSightings = null;
        this.parsedSpeciesConfiguration = null;
        this.parsedConfigurationList = null;
        // The temp and picture paths given to the constructor stay for the next communication.
        this.filename = null;
        this.filecontent = new ArrayList<Filecontent>();
        this.pathToFileContent = null;
        this.foundContentType = ContentType.None;
        this.parsedSightingSet = null;
    }

    /**
     * This xml parser class is used to parse a 'configurationlist' xml-element into multiple {@link Configuration} data-objects.
     * Each such Configuration object has a configuration uid, a rating and multiple {@link LocalizedConfiguration}s associated.
     * <p/>
     * Parsing takes the form:
     *
     * <pre>
     *      &lt;configurationlist&gt;
     *          &lt;configuration configurationuid="321348"&gt;
     *              &lt;language configuration="&lt;value&gt;" version="&lt;value&gt;"&gt;en&lt;/language&gt;
     *              &lt;language configuration="&lt;value&gt;" version="&lt;value&gt;"&gt;de&lt;/language&gt;
     *              &lt;language configuration="&lt;value&gt;" version="&lt;value&gt;"&gt;it&lt;/language&gt;
     *          &lt;/configuration&gt;
     *          &lt;configuration configurationuid="1798412"&gt;
     *              &lt;language configuration="&lt;value&gt;" version="&lt;value&gt;"&gt;en&lt;/language&gt;
     *          &lt;/configuration&gt;
     *      &lt;/configurationlist&gt;
     * </pre>
     */
    private class ConfigurationListParser extends AbstractXmlParser {
        /**
         * Used whenever a language element gives no version or an unparsable one, and restored
         * after each closing language tag.
         */
        private static final double VersionDefault = 0.0;
        // Parsed result
        private ArrayList<Configuration> parsedConfigurations = new ArrayList<>();
        // Parsing fields
        private ArrayList<LocalizedConfiguration> localizedConfigurations = null;
        private String configurationUid = null;
        /**
         * Reset to 0 after every configuration, so a configuration without a rating attribute gets
         * 0, not the previous rating.
         */
        private float rating = 0;
        private String order = null;
        private double version = VersionDefault;

        public ArrayList<Configuration> getResult() {
            return parsedConfigurations;
        }

        @Override
        protected void processStartElement(final XmlPullParser parser) {
            super.processStartElement(parser);
            if ("configuration".equals(currentStartTag)) {
                if (parser.getAttributeCount() >= 1) {
                    String configurationuidAttribute = parser.getAttributeValue("", "configurationuid");
                    if (configurationuidAttribute != null && configurationuidAttribute.length() > 0) {
                        configurationUid = configurationuidAttribute;
                    } else {
                        CommunicationParser.log.warning("Empty order UID attribute found in configuration element.");
                    }
                    String ratingAttribute = parser.getAttributeValue("", "rating");
                    if (ratingAttribute != null && ratingAttribute.length() > 0) {
                        this.rating = Float.parseFloat(ratingAttribute);
                    } else {
                        CommunicationParser.log.warning("Empty order UID attribute found in configuration element.");
                    }
                } else {
                    CommunicationParser.log.warning("No order attribute found in configuration element.");
                }
                // A fresh list for each configuration element; language text is added to it.
                // Language elements are therefore expected inside a configuration.
                localizedConfigurations = new ArrayList<>();
            } else if ("language".equals(currentStartTag)) {
                if (parser.getAttributeCount() >= 1) {
                    String orderAttribute = parser.getAttributeValue("", "configuration");
                    if (orderAttribute != null && orderAttribute.length() > 0) {
                        order = orderAttribute;
                    } else {
                        CommunicationParser.log.warning("Empty order attribute found in configuration element.");
                    }
                    String versionAttribute = parser.getAttributeValue("", "version");
                    if (versionAttribute != null && versionAttribute.length() > 0) {
                        try {
                            // If parsing fails, version keeps its current value, which is
                            // VersionDefault after the previous closing language tag. For example,
                            // version="abc" gives 0.0.
                            version = StringUtil.VersionFormatter.parse(versionAttribute).doubleValue();
                        } catch (ParseException pexc) {
                            CommunicationParser.log.severe("Failed to parse version attribute " + versionAttribute + ", setting to default. Exception: " + pexc);
                        }
                    } else {
                        CommunicationParser.log.warning("Empty version attribute found in language element.");
                    }
                } else {
                    CommunicationParser.log.severe("No version attribute found in language element.");
                }
            }
        }

        @Override
        protected void processText(final XmlPullParser parser) throws ParseException {
            if ("language".equals(currentStartTag)) {
                String language = parser.getText();
                if (language != null && language.length() > 0) {
                    // Combines the text with the order and version read from the same element's
                    // start tag. Those values are cleared at its closing tag.
                    LocalizedConfiguration localizedConfiguration = new LocalizedConfiguration(language, order, version);
                    localizedConfigurations.add(localizedConfiguration);
                } else {
                    CommunicationParser.log.warning("Incorrect language found in configuration.");
                }
            }
        }

        @Override
        protected void processEndElement(final XmlPullParser parser) {
            super.processEndElement(parser);
            if ("configuration".equals(currentEndTag)) {
                // A configuration is kept only with a uid and at least one language entry. For
                // example, a configuration whose language text is empty adds no
                // LocalizedConfiguration and is dropped.
                if (configurationUid != null && localizedConfigurations != null && localizedConfigurations.size() > 0) {
                    parsedConfigurations.add(new Configuration(configurationUid, localizedConfigurations, rating));
                } else {
                    CommunicationParser.log.warning("No proper localized-configuration found for the current configuration element.");
                }
                // Cleared whether or not the configuration was kept, so a following configuration
                // without a uid attribute is dropped and does not reuse this uid.
                configurationUid = null;
                rating = 0;
                localizedConfigurations = null;
            } else if ("language".equals(currentEndTag)) {
                // Resetting per language means attributes never carry over to a later language
                // element that omits them.
                order = null;
                version = VersionDefault;
            }
        }
    }
}
