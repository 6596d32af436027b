/*
 * Stand-in for the remote portal and the outside hosts the app talks to, for local runs and tests:
 * the portal's servlets under /anymallog/, the news feed and device registration pages of the
 * portal's web host, and the identification key export and downloads of the nature guides wiki.
 * It is not the real service. It computes its answers from the sample data in portal.xml beside
 * this file and keeps what clients upload and register in memory. Hosts are not looked at, so
 * requests for the other hosts arrive here through the JVM's proxy settings.
 * Start it on the port the app's build.properties names with
 *   mvn -q compile exec:java -Dexec.mainClass=org.gallalio.portalstub.PortalStub
 * (a port given as argument goes first) and give a client JVM -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
 * for the other hosts; tests use start(port) and stop().
 */
package org.gallalio.portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.SingleBody;
import org.apache.james.mime4j.message.DefaultMessageBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PortalStub implements HttpHandler
{
	/** The data file, read from the class path or else from the project directory. */
	private static final String DATA_FILE = "stubs/org/gallalio/portalstub/portal.xml";
	private static final String DEFAULT_LANGUAGE = "en";
	private static final String BOUNDARY = "portalstub-part";
	private static final String[] SIGHTING_FIELDS = { "date", "species", "number", "certainty" };

	private final HttpServer server;
	private final Element data;
	/** Client id to the account name given on its registration page. */
	private final Map<String, String> registered = new ConcurrentHashMap<String, String>();
	/** Client id to its sightings: latitude, longitude, accuracy, date, species, number, certainty. */
	private final Map<String, Set<List<String>>> sightings = new ConcurrentHashMap<String, Set<List<String>>>();
	/** Client id and checksum of every stored photo, to photo bytes. */
	private final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
	/** Client id and checksum of every stored photo, to the uid of the species it shows. */
	private final Map<String, String> photoSpecies = new ConcurrentHashMap<String, String>();
	/** Species uid and language to the page URL the client asked to prepare for offline use. */
	private final Map<String, String> preparedPages = new ConcurrentHashMap<String, String>();

	private PortalStub(int port) throws Exception
	{
		InputStream in = PortalStub.class.getResourceAsStream("portal.xml");
		in = in != null ? in : new FileInputStream(DATA_FILE);
		try
		{
			this.data = parse(in);
		}
		finally
		{
			in.close();
		}
		// The server binds only to the loopback address, so only clients on the same machine can
		// reach it, unlike the remote portal it stands in for; other machines cannot use it even
		// with proxy settings.
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this);
		this.server.setExecutor(Executors.newCachedThreadPool());
		this.server.start();
	}

	/** Starts the stand-in on 127.0.0.1 and the given port (0 picks a free one). */
	public static PortalStub start(int port) throws Exception
	{
		return new PortalStub(port);
	}

	public int getPort()
	{
		return this.server.getAddress().getPort();
	}

	public void stop()
	{
		this.server.stop(0);
		((java.util.concurrent.ExecutorService) this.server.getExecutor()).shutdownNow();
	}

	/** The photos the client has stored, by the uid of the species each shows. */
	public Map<String, byte[]> photosOf(String client)
	{
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		for (Map.Entry<String, String> photo : this.photoSpecies.entrySet())
		{
			if (photo.getKey().startsWith(client + "|"))
			{
				result.put(photo.getValue(), this.photos.get(photo.getKey()));
			}
		}
		return result;
	}

	/** Publishes a news item dated now, as the portal's editors do; the feed then starts with it. */
	public void publishNews(String title, String text)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Element item = this.data.getOwnerDocument().createElement("news");
		item.setAttribute("date", format.format(new java.util.Date()));
		item.setAttribute("title", title);
		item.setAttribute("author", "Portal team");
		item.setTextContent(text);
		this.data.appendChild(item);
	}

	/** Starts on the port given, else on the one the app's build.properties names. */
	public static void main(String[] args) throws Exception
	{
		Properties build = new Properties();
		try (InputStream in = PortalStub.class.getResourceAsStream("/org/gallalio/anymallog/config/build.properties"))
		{
			build.load(in);
		}
		PortalStub stub = start(Integer.parseInt(args.length > 0 ? args[0] : build.getProperty("server.port")));
		System.out.println("Portal stand-in listening on 127.0.0.1:" + stub.getPort());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			String host = exchange.getRequestHeaders().getFirst("Host");
			byte[] file;
			if (path.equals("/anymallog/communication"))
			{
				Element request = parse(new GZIPInputStream(exchange.getRequestBody()));
				reply(exchange, 200, "text/xml", gzip(communicate(request)));
			}
			else if (path.equals("/anymallog/uploadContent"))
			{
				reply(exchange, 200, "text/xml", gzip(envelope("status_response", uploadContent(formParts(exchange)))));
			}
			else if (path.equals("/anymallog/downloadContent"))
			{
				reply(exchange, 200, "message/rfc822", downloadContent(formParts(exchange).get("filemetainfo"), host));
			}
			else if (path.equals("/anymallog/downloadOfflineContent"))
			{
				byte[] zip = offlinePage(query.get("speciesuid"), query.get("language"));
				reply(exchange, zip != null ? 200 : 404, "application/zip", zip != null ? zip : new byte[0]);
			}
			else if (path.startsWith("/weblog/feeds"))
			{
				reply(exchange, 200, "application/rss+xml", utf8(newsFeed(host)));
			}
			else if (path.matches("/mobile/[^/]+/?"))
			{
				Map<String, String> fields = new HashMap<String, String>(query);
				fields.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				boolean submitted = "POST".equals(exchange.getRequestMethod()) || fields.containsKey("connect");
				reply(exchange, 200, "text/html; charset=UTF-8", utf8(registrationPage(path.split("/")[2], fields, submitted)));
			}
			else if (path.equals("/w/index.php") && "MobileKey".equals(query.get("template")))
			{
				reply(exchange, 200, "text/xml; charset=UTF-8", utf8(keyList(host)));
			}
			else if (path.matches("/w/keys/[^/]+\\.(zip|png)") && (file = keyZipOrIcon(path)) != null)
			{
				reply(exchange, 200, path.endsWith(".zip") ? "application/zip" : "image/png", file);
			}
			else
			{
				reply(exchange, 404, "text/plain", utf8("Not found: " + path));
			}
		}
		catch (Throwable exc)
		{
			reply(exchange, 500, "text/plain", utf8("Failed: " + exc));
		}
	}

	// ---- /anymallog/communication

	private String communicate(Element request)
	{
		String type = text(first(request, "type"));
		String client = request.getAttribute("id");
		List<Element> parameters = children(request, "parameter");
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		for (Element parameter : parameters)
		{
			params.computeIfAbsent(parameter.getAttribute("name"), name -> new ArrayList<String>()).add(text(parameter));
		}
		String language = value(params, "CONFIGURATION_LANGUAGE", DEFAULT_LANGUAGE);
		String body;
		switch (type)
		{
			case "isdeviceregistered_request":
				body = this.registered.containsKey(client) ? status("ok", null) : status("warning", "NotAuthorized");
				break;
			case "specieslist_request":
				body = configurationList(params);
				break;
			case "speciesconfiguration_request":
				Element wanted = first(request, "speciesconfiguration");
				body = wanted != null ? guide(wanted, language) : nearby(params, language);
				break;
			case "searchspecies_request":
				body = searchSpecies(params, language);
				break;
			case "loadspeciesnuids_request":
				body = nuids(parameters);
				break;
			case "listlogforms_request":
				body = logForms(language);
				break;
			case "loadlogform_request":
				body = logForm(value(params, "LOG_FORM_ID", ""), language);
				break;
			case "sightings_request":
				body = sightingSet(client, language);
				break;
			case "upload_request":
				body = storeSightings(client, request) ? status("ok", null) : status("error", "Error");
				break;
			case "prepareofflinecontent_request":
				body = prepareOfflineContent(parameters, language);
				break;
			default:
				body = status("error", "Unknown request type " + type);
		}
		return envelope(type.replace("prepare", "").replace("_request", "_response"), body);
	}

	private static String envelope(String type, String body)
	{
		type = body.startsWith("<status") ? "status_response" : type;
		return "<?xml version='1.0' encoding='UTF-8' ?><communication id=\"portal\" version=\"1.0\" client=\"server\"><type>"
				+ type + "</type>" + body + "</communication>";
	}

	private static String status(String code, String text)
	{
		return "<status statuscode=\"" + code + (text != null ? "\">" + esc(text) + "</status>" : "\"/>");
	}

	/** Lists the guides whose uid, name and language match the (SQL LIKE) patterns sent. */
	private String configurationList(Map<String, List<String>> params)
	{
		StringBuilder out = new StringBuilder("<configurationlist>");
		boolean searchPublic = !"false".equals(value(params, "CONFIGURATION_SEARCH_PUBLIC", "true"));
		for (Element guide : children(this.data, "guide"))
		{
			StringBuilder languages = new StringBuilder();
			for (String language : languages(guide))
			{
				if (matchesAny(params.get("CONFIGURATION_ID"), guide.getAttribute("uid"))
						&& matchesAny(params.get("CONFIGURATION_NAME"), guide.getAttribute(language))
						&& matchesAny(params.get("CONFIGURATION_LANGUAGE"), language))
				{
					languages.append("<language configuration=\"").append(esc(guide.getAttribute(language)))
							.append("\" version=\"").append(guide.getAttribute("version")).append("\">").append(language).append("</language>");
				}
			}
			if (searchPublic && languages.length() > 0)
			{
				out.append("<configuration configurationuid=\"").append(esc(guide.getAttribute("uid"))).append("\" rating=\"")
						.append(guide.getAttribute("rating")).append("\">").append(languages).append("</configuration>");
			}
		}
		return out.append("</configurationlist>").toString();
	}

	private String guide(Element wanted, String language)
	{
		language = wanted.getAttribute("language").isEmpty() ? language : wanted.getAttribute("language");
		for (Element guide : children(this.data, "guide"))
		{
			if (guide.getAttribute("uid").equals(wanted.getAttribute("configurationuid")) && languages(guide).contains(language))
			{
				List<Element> members = new ArrayList<Element>();
				for (String uid : guide.getAttribute("species").split(" "))
				{
					members.add(species(uid));
				}
				return speciesConfiguration(guide.getAttribute("uid"), guide.getAttribute(language), guide.getAttribute("version"),
						language, guide.getAttribute("rating"), null, members, null);
			}
		}
		return status("error", "No guide " + wanted.getAttribute("configurationuid") + " in " + language);
	}

	/**
	 * The species living within the radius sent (km) of the position, or with a dynamic range the
	 * smallest doubled radius from 5 km on that holds three species.
	 */
	private String nearby(Map<String, List<String>> params, String language)
	{
		double latitude = Double.parseDouble(value(params, "CONFIGURATION_LATITUDE", "0"));
		double longitude = Double.parseDouble(value(params, "CONFIGURATION_LONGITUDE", "0"));
		String radiusSent = value(params, "CONFIGURATION_RADIUS", null);
		double radius = radiusSent != null ? Double.parseDouble(radiusSent) : 5;
		List<Element> members = new ArrayList<Element>();
		do
		{
			members.clear();
			for (Element species : children(this.data, "species"))
			{
				if (!positions(species, latitude, longitude, radius).isEmpty())
				{
					members.add(species);
				}
			}
			radius *= 2;
		}
		while (radiusSent == null && members.size() < 3 && radius <= 2560);
		radius /= 2;

		String nearbyName = null;
		double nearest = Double.MAX_VALUE;
		for (Element place : children(this.data, "place"))
		{
			double distance = km(latitude, longitude, number(place, "lat"), number(place, "lon"));
			if (distance < nearest)
			{
				nearest = distance;
				nearbyName = place.getAttribute("name");
			}
		}
		Element base = first(this.data, "nearby");
		String uid = String.format(Locale.US, "%s-%.2f-%.2f", base.getAttribute("uid"), latitude, longitude);
		return speciesConfiguration(uid, name(base, language), base.getAttribute("version"), language, "0", nearbyName,
				members, new double[] { latitude, longitude, radius });
	}

	private String speciesConfiguration(String uid, String name, String version, String language, String rating,
			String nearbyName, List<Element> members, double[] area)
	{
		StringBuilder out = new StringBuilder("<speciesconfiguration configurationuid=\"").append(esc(uid))
				.append("\" configuration=\"").append(esc(name)).append("\" version=\"").append(version)
				.append("\" language=\"").append(language).append("\" numberOfSpecies=\"").append(members.size())
				.append("\" rating=\"").append(rating).append("\"");
		if (nearbyName != null)
		{
			out.append(" nearbyName=\"").append(esc(nearbyName)).append("\"");
		}
		out.append(">");
		for (Element species : members)
		{
			out.append(speciesElement(species, language, area));
		}
		return out.append("<datasource>").append(esc("<p>Sample data of the portal stand-in.</p>"))
				.append("</datasource></speciesconfiguration>").toString();
	}

	/** One species in the language, with its last reported sighting and its places (in the area only, if given). */
	private String speciesElement(Element species, String language, double[] area)
	{
		String uid = species.getAttribute("uid");
		StringBuilder out = new StringBuilder("<species speciesuid=\"").append(uid).append("\" speciesnuid=\"")
				.append(species.getAttribute("nuid")).append("\"><name>").append(esc(name(species, language)))
				.append("</name><alternativename>").append(esc(species.getAttribute("sci"))).append("</alternativename>");
		String last = null;
		for (List<String> sighting : allSightings())
		{
			last = sighting.get(4).equals(uid) && (last == null || sighting.get(3).compareTo(last) > 0) ? sighting.get(3) : last;
		}
		if (last != null)
		{
			out.append("<lastsighting>").append(last).append("</lastsighting>");
		}
		out.append("<wikipedialink>").append(esc(wikipediaLink(species, language))).append("</wikipedialink>");
		List<double[]> places = area != null ? positions(species, area[0], area[1], area[2]) : positions(species, 0, 0, Double.MAX_VALUE);
		for (double[] place : places)
		{
			out.append(String.format(Locale.US, "<gpsposition latitude=\"%.6f\" longitude=\"%.6f\" accuracy=\"%.1f\"/>", place[0], place[1], place[2]));
		}
		return out.append("</species>").toString();
	}

	/** Places of the species from the data and from all reported sightings within the radius. */
	private List<double[]> positions(Element species, double latitude, double longitude, double radius)
	{
		List<double[]> places = new ArrayList<double[]>();
		for (Element at : children(species, "at"))
		{
			places.add(new double[] { number(at, "lat"), number(at, "lon"), 0 });
		}
		for (List<String> sighting : allSightings())
		{
			if (sighting.get(4).equals(species.getAttribute("uid")))
			{
				places.add(new double[] { Double.parseDouble(sighting.get(0)), Double.parseDouble(sighting.get(1)), Double.parseDouble(sighting.get(2)) });
			}
		}
		places.removeIf(place -> km(latitude, longitude, place[0], place[1]) > radius);
		return places;
	}

	/** By name pattern (SQL LIKE, search type 0 all names, 1 names in the language, 2 scientific) or by uids. */
	private String searchSpecies(Map<String, List<String>> params, String language)
	{
		String pattern = value(params, "SEARCH_PATTERN", null);
		String searchType = value(params, "SPECIESNAME_SEARCHTYPE", "0");
		List<String> uids = Arrays.asList(value(params, "SPECIES_UID", "").split("\\|"));
		StringBuilder out = new StringBuilder();
		for (Element species : children(this.data, "species"))
		{
			List<String> names = new ArrayList<String>();
			if (!"2".equals(searchType))
			{
				names.addAll("1".equals(searchType) ? Arrays.asList(name(species, language)) : names(species));
			}
			if (!"1".equals(searchType))
			{
				names.add(species.getAttribute("sci"));
			}
			if (pattern != null ? anyMatches(names, pattern) : uids.contains(species.getAttribute("uid")))
			{
				out.append(speciesElement(species, language, null));
			}
		}
		return out.length() > 0 ? out.toString() : status("warning", "No species found");
	}

	/** Parameters name = species uid, value = scientific name; answers the taxonomy id (nuid) per species found. */
	private String nuids(List<Element> parameters)
	{
		StringBuilder out = new StringBuilder();
		for (Element parameter : parameters)
		{
			for (Element species : children(this.data, "species"))
			{
				if (species.getAttribute("sci").equalsIgnoreCase(text(parameter).trim()))
				{
					out.append("<parameter name=\"").append(esc(parameter.getAttribute("name"))).append("\" type=\"string\">")
							.append(species.getAttribute("nuid")).append("</parameter>");
				}
			}
		}
		return out.length() > 0 ? out.toString() : status("warning", "No species resolved");
	}

	private String logForms(String language)
	{
		StringBuilder out = new StringBuilder();
		for (Element form : children(this.data, "logform"))
		{
			out.append("<parameter name=\"").append(esc(name(form, language))).append("\" type=\"long\" info=\"")
					.append(form.getAttribute("version")).append("\">").append(form.getAttribute("id")).append("</parameter>");
		}
		return out.toString();
	}

	private String logForm(String id, String language)
	{
		for (Element form : children(this.data, "logform"))
		{
			if (form.getAttribute("id").equals(id))
			{
				StringBuilder out = new StringBuilder();
				int order = 0;
				for (Element field : children(form, "field"))
				{
					out.append("<guicomponent id=\"").append(field.getAttribute("id")).append("\" label=\"").append(esc(name(field, language)))
							.append("\" type=\"").append(field.getAttribute("type")).append("\" ordernumber=\"").append(++order).append("\">");
					String items = field.getAttribute("items-" + language).isEmpty() ? field.getAttribute("items-" + DEFAULT_LANGUAGE)
							: field.getAttribute("items-" + language);
					if (!items.isEmpty())
					{
						out.append("<parameter name=\"items\" type=\"string\">").append(esc(items)).append("</parameter>");
						out.append("<parameter name=\"default\" type=\"string\">").append(esc(items.split(",")[0])).append("</parameter>");
					}
					out.append("</guicomponent>");
				}
				return out.toString();
			}
		}
		return status("error", "No log form " + id);
	}

	/** The sightings this client id uploaded, with the species' names in the language. */
	private String sightingSet(String client, String language)
	{
		Set<List<String>> own = this.sightings.getOrDefault(client, new LinkedHashSet<List<String>>());
		StringBuilder out = new StringBuilder("<sightingset language=\"").append(language).append("\" numberOfSightings=\"")
				.append(own.size()).append("\">");
		for (List<String> sighting : own)
		{
			Element species = species(sighting.get(4));
			out.append("<detailedsighting><gpsposition latitude=\"").append(sighting.get(0)).append("\" longitude=\"")
					.append(sighting.get(1)).append("\" accuracy=\"").append(sighting.get(2)).append("\"/><date>")
					.append(sighting.get(3)).append("</date><species>").append(sighting.get(4)).append("</species><speciesname>")
					.append(esc(name(species, language))).append("</speciesname><speciesalternativename>")
					.append(esc(species.getAttribute("sci"))).append("</speciesalternativename><speciesnuid>")
					.append(species.getAttribute("nuid")).append("</speciesnuid><number>").append(sighting.get(5))
					.append("</number><certainty>").append(sighting.get(6)).append("</certainty><wikipedialink>")
					.append(esc(wikipediaLink(species, language))).append("</wikipedialink></detailedsighting>");
		}
		return out.append("</sightingset>").toString();
	}

	/** Keeps the request's sightings for the client if all of them are valid; a sighting sent again is kept once. */
	private boolean storeSightings(String client, Element request)
	{
		List<List<String>> received = new ArrayList<List<String>>();
		for (Element sighting : children(request, "sighting"))
		{
			Element position = first(sighting, "gpsposition");
			List<String> values = new ArrayList<String>();
			try
			{
				for (String coordinate : new String[] { "latitude", "longitude", "accuracy" })
				{
					values.add(Double.toString(Double.parseDouble(position.getAttribute(coordinate).replace(',', '.'))));
				}
				for (String field : SIGHTING_FIELDS)
				{
					values.add(text(first(sighting, field)).trim());
				}
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				format.setLenient(false);
				format.parse(values.get(3));
				Short.parseShort(values.get(5));
			}
			catch (Exception exc)
			{
				return false;
			}
			if (species(values.get(4)) == null || !values.get(6).matches("definite|probable|possible"))
			{
				return false;
			}
			received.add(values);
		}
		this.sightings.computeIfAbsent(client, id -> ConcurrentHashMap.newKeySet()).addAll(received);
		return !received.isEmpty();
	}

	/** Parameters URL with info = species uid; answers the species whose pages can be downloaded now. */
	private String prepareOfflineContent(List<Element> parameters, String language)
	{
		StringBuilder out = new StringBuilder();
		for (Element parameter : parameters)
		{
			String uid = parameter.getAttribute("info");
			if ("URL".equals(parameter.getAttribute("name")) && species(uid) != null)
			{
				this.preparedPages.put(uid + "|" + language, text(parameter));
				out.append("<filecontent name=\"").append(esc(uid)).append("\"/>");
			}
		}
		return out.length() > 0 ? out.toString() : status("error", "Nothing to prepare");
	}

	// ---- /anymallog/uploadContent, downloadContent, downloadOfflineContent

	/** Stores the photo of a species (and the sighting sent with it) for the client of its file info. */
	private String uploadContent(Map<String, byte[]> parts) throws Exception
	{
		Element info = fileInfo(parts.get("filemetainfo"));
		byte[] content = parts.get("filecontent");
		if (info == null || content == null || content.length == 0 || species(info.getAttribute("species")) == null)
		{
			return status("error", "MediaStore_FileError");
		}
		StringBuilder checksum = new StringBuilder();
		for (byte digit : MessageDigest.getInstance("MD5").digest(content))
		{
			checksum.append(String.format("%02X", digit));
		}
		String client = info.getAttribute("clientid");
		if (!info.getAttribute("checksum").isEmpty() && !info.getAttribute("checksum").equalsIgnoreCase(checksum.toString()))
		{
			return status("error", "MediaStore_FileError");
		}
		if (this.photos.containsKey(client + "|" + checksum))
		{
			return status("warning", "MediaStore_Duplicate");
		}
		if (parts.containsKey("request") && !storeSightings(client, parse(new ByteArrayInputStream(parts.get("request")))))
		{
			return status("error", "Error");
		}
		this.photos.put(client + "|" + checksum, content);
		this.photoSpecies.put(client + "|" + checksum, info.getAttribute("species"));
		return status("ok", null);
	}

	/** A MIME multipart message holding the picture credit and a placeholder picture of the requested size. */
	private byte[] downloadContent(byte[] metaInfo, String host) throws Exception
	{
		Element info = fileInfo(metaInfo);
		Element species = info != null ? species(info.getAttribute("species")) : null;
		StringBuilder out = new StringBuilder("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"" + BOUNDARY + "\"\r\n");
		if (species == null)
		{
			return utf8(out.append("Content-Description: error\r\n\r\n--" + BOUNDARY + "--\r\n").toString());
		}
		int size = 128;
		for (Element parameter : children(info, "parameter"))
		{
			size = "PICTURE_SIZE".equals(parameter.getAttribute("name")) ? Math.max(16, Math.min(720, Integer.parseInt(text(parameter)))) : size;
		}
		String uid = species.getAttribute("uid");
		out.append("Content-Description: ok\r\n\r\n--" + BOUNDARY + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n")
				.append("<fileinfo species=\"").append(uid).append("\"><picture author=\"Portal stand-in\" authorlink=\"http://")
				.append(esc(host)).append("/\" sourceurl=\"http://").append(esc(host)).append("/anymallog/downloadContent\" ")
				.append("license=\"CC0 1.0\" licenselink=\"http://creativecommons.org/publicdomain/zero/1.0/\"/></fileinfo>\r\n")
				.append("--" + BOUNDARY + "\r\nContent-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=\"")
				.append(uid).append(".png\"\r\nContent-Transfer-Encoding: base64\r\n\r\n")
				.append(Base64.getMimeEncoder().encodeToString(png(species.getAttribute("colour"), size)))
				.append("\r\n--" + BOUNDARY + "--\r\n");
		return utf8(out.toString());
	}

	/** A zip of the prepared page of the species, written from its data, as a mobile Wikipedia page path. */
	private byte[] offlinePage(String uid, String language) throws IOException
	{
		Element species = species(uid);
		String source = this.preparedPages.get(uid + "|" + language);
		if (species == null || source == null)
		{
			return null;
		}
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>").append(esc(name(species, language)))
				.append("</title></head><body><h1>").append(esc(name(species, language))).append("</h1><p><i>")
				.append(esc(species.getAttribute("sci"))).append("</i></p><ul>");
		for (String other : languages(species))
		{
			page.append("<li>").append(other).append(": ").append(esc(species.getAttribute(other))).append("</li>");
		}
		int count = 0;
		for (List<String> sighting : allSightings())
		{
			count += sighting.get(4).equals(uid) ? 1 : 0;
		}
		page.append("</ul><p>Sightings reported: ").append(count).append("</p><p>Source: ").append(esc(source)).append("</p></body></html>");
		String entry = language + ".m.wikipedia.org/wiki/" + name(species, language).replace(' ', '_') + ".html";
		return zip(new String[] { entry }, new String[] { page.toString() });
	}

	// ---- other hosts: news feed, registration page, identification keys

	/** RSS 2.0 channel of the news, newest first, built at the time of the newest. */
	private String newsFeed(String host) throws Exception
	{
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		in.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat rss = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		rss.setTimeZone(TimeZone.getTimeZone("UTC"));
		TreeMap<String, Element> news = new TreeMap<String, Element>();
		for (Element item : children(this.data, "news"))
		{
			news.put(item.getAttribute("date"), item);
		}
		String link = "http://" + host + "/weblog/feeds/";
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>News</title><link>")
				.append(esc(link)).append("</link><description>News of the portal</description><language>en</language><lastBuildDate>")
				.append(rss.format(in.parse(news.lastKey()))).append("</lastBuildDate>");
		for (Element item : news.descendingMap().values())
		{
			out.append("<item><title>").append(esc(item.getAttribute("title"))).append("</title><link>").append(esc(link))
					.append("#").append(item.getAttribute("date")).append("</link><description>").append(esc("<p>" + esc(text(item)) + "</p>"))
					.append("</description><author>").append(esc(item.getAttribute("author"))).append("</author><pubDate>")
					.append(rss.format(in.parse(item.getAttribute("date")))).append("</pubDate><guid>").append(item.getAttribute("date"))
					.append("</guid></item>");
		}
		return out.append("</channel></rss>").toString();
	}

	/** The form that binds a client id to an account; submitting it registers the client id. */
	private String registrationPage(String client, Map<String, String> fields, boolean submitted)
	{
		boolean german = "de".equals(fields.get("locale"));
		String user = fields.getOrDefault("user", "").trim();
		if (submitted)
		{
			this.registered.put(client, user.isEmpty() ? "guest" : user);
		}
		StringBuilder out = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
				.append(german ? "Gerät verbinden" : "Connect device").append("</title></head><body><h1>")
				.append(german ? "Gerät verbinden" : "Connect device").append("</h1><p>").append(esc(client)).append("</p>");
		if (this.registered.containsKey(client))
		{
			return out.append("<p>").append(german ? "Verbunden mit dem Konto " : "Connected to the account ")
					.append(esc(this.registered.get(client))).append(".</p></body></html>").toString();
		}
		return out.append("<form method=\"post\" action=\"/mobile/").append(esc(client)).append("/?locale=")
				.append(german ? "de" : "en").append("\"><label>").append(german ? "Konto" : "Account")
				.append(" <input name=\"user\"></label> <input type=\"submit\" name=\"connect\" value=\"")
				.append(german ? "Verbinden" : "Connect").append("\"></form></body></html>").toString();
	}

	/** The key list in the wiki's template parameter export format, with links to this host's downloads. */
	private String keyList(String host) throws IOException
	{
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><MediawikiTemplateIndexer><Wiki BaseURL=\"http://")
				.append(esc(host)).append("/w/\">");
		for (Element key : children(this.data, "key"))
		{
			String base = "http://" + host + "/w/keys/" + key.getAttribute("id");
			out.append("<Page name=\"").append(esc(key.getAttribute("title"))).append("\"><Template name=\"MobileKey\">");
			String[][] fields = { { "Title", key.getAttribute("title") }, { "Creators", key.getAttribute("creators") },
					{ "Description", key.getAttribute("description") }, { "Rating", key.getAttribute("rating") },
					{ "Best_Quality_URI", base + ".zip" }, { "Exchange_1_URI", base + ".zip" }, { "Exchange_1_Format", "zip" },
					{ "File_1_Size", Integer.toString(keyZipOrIcon("/w/keys/" + key.getAttribute("id") + ".zip").length) },
					{ "IconURL", base + ".png" }, { "Audience", key.getAttribute("audience") }, { "Category", key.getAttribute("category") },
					{ "Deutschland", key.getAttribute("geoscope") }, { "Recommendation_Group", key.getAttribute("group") },
					{ "Language", key.getAttribute("language") }, { "Creation_Time", key.getAttribute("created") } };
			for (String[] field : fields)
			{
				out.append("<").append(field[0]).append(">").append(esc(field[1])).append("</").append(field[0]).append(">");
			}
			out.append("</Template></Page>");
		}
		return out.append("</Wiki></MediawikiTemplateIndexer>").toString();
	}

	/** For /w/keys/ID.zip the key as a folder ID with an index.html of its steps, for ID.png its icon. */
	private byte[] keyZipOrIcon(String path) throws IOException
	{
		String id = path.substring("/w/keys/".length(), path.length() - 4);
		for (Element key : children(this.data, "key"))
		{
			if (key.getAttribute("id").equals(id) && path.endsWith(".png"))
			{
				return png(key.getAttribute("colour"), 48);
			}
			if (key.getAttribute("id").equals(id))
			{
				String language = key.getAttribute("language");
				StringBuilder page = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>").append(esc(key.getAttribute("title")))
						.append("</title></head><body><h1>").append(esc(key.getAttribute("title"))).append("</h1>");
				String step = "";
				for (Element lead : children(key, "lead"))
				{
					if (!lead.getAttribute("step").equals(step))
					{
						step = lead.getAttribute("step");
						page.append("<h2 id=\"s").append(step).append("\">").append(step).append("</h2>");
					}
					Element species = species(lead.getAttribute("to"));
					page.append("<p>").append(esc(text(lead))).append(" &rarr; ").append(species != null
							? "<b>" + esc(name(species, language)) + "</b> <i>" + esc(species.getAttribute("sci")) + "</i>"
							: "<a href=\"#s" + lead.getAttribute("to") + "\">" + lead.getAttribute("to") + "</a>").append("</p>");
				}
				return zip(new String[] { id + "/index.html" }, new String[] { page.append("</body></html>").toString() });
			}
		}
		return null;
	}

	// ---- helpers

	private Element species(String uid)
	{
		for (Element species : children(this.data, "species"))
		{
			if (species.getAttribute("uid").equals(uid))
			{
				return species;
			}
		}
		return null;
	}

	private List<List<String>> allSightings()
	{
		List<List<String>> all = new ArrayList<List<String>>();
		for (Set<List<String>> own : this.sightings.values())
		{
			all.addAll(own);
		}
		return all;
	}

	/** The languages an element has a name in (attributes of two lower-case letters). */
	private static List<String> languages(Element element)
	{
		List<String> languages = new ArrayList<String>();
		for (int index = 0; index < element.getAttributes().getLength(); index++)
		{
			String attribute = element.getAttributes().item(index).getNodeName();
			if (attribute.matches("[a-z]{2}"))
			{
				languages.add(attribute);
			}
		}
		return languages;
	}

	private static List<String> names(Element element)
	{
		List<String> names = new ArrayList<String>();
		for (String language : languages(element))
		{
			names.add(element.getAttribute(language));
		}
		return names;
	}

	private static String name(Element element, String language)
	{
		return element.hasAttribute(language) ? element.getAttribute(language) : element.getAttribute(DEFAULT_LANGUAGE);
	}

	private static String wikipediaLink(Element species, String language)
	{
		return "http://" + language + ".m.wikipedia.org/wiki/" + name(species, language).replace(' ', '_');
	}

	/** Whether a value matches one of the SQL LIKE patterns (% any text, _ one character), ignoring case; no patterns match all. */
	private static boolean matchesAny(List<String> patterns, String value)
	{
		for (String pattern : patterns != null ? patterns : Arrays.asList("%"))
		{
			String regex = ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
			if (value != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL).matcher(value).matches())
			{
				return true;
			}
		}
		return false;
	}

	private static boolean anyMatches(List<String> values, String pattern)
	{
		for (String value : values)
		{
			if (matchesAny(Arrays.asList(pattern), value))
			{
				return true;
			}
		}
		return false;
	}

	private static double km(double latitude1, double longitude1, double latitude2, double longitude2)
	{
		double dLat = Math.toRadians(latitude2 - latitude1);
		double dLon = Math.toRadians(longitude2 - longitude1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static double number(Element element, String attribute)
	{
		return Double.parseDouble(element.getAttribute(attribute));
	}

	private static String value(Map<String, List<String>> params, String name, String fallback)
	{
		List<String> values = params.get(name);
		return values != null ? values.get(0) : fallback;
	}

	private static Element parse(InputStream in) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
	}

	/** The last fileinfo document of a file meta info part (the publisher may send several in a row). */
	private static Element fileInfo(byte[] metaInfo) throws Exception
	{
		if (metaInfo == null)
		{
			return null;
		}
		String text = new String(metaInfo, StandardCharsets.UTF_8);
		return parse(new ByteArrayInputStream(utf8(text.substring(Math.max(0, text.lastIndexOf("<?xml"))))));
	}

	/** Child elements by local name (the file meta info uses a namespace prefix). */
	private static List<Element> children(Element parent, String name)
	{
		List<Element> result = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && child.getNodeName().replaceFirst(".*:", "").equals(name))
			{
				result.add((Element) child);
			}
		}
		return result;
	}

	private static Element first(Element parent, String name)
	{
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	private static String text(Element element)
	{
		return element != null ? element.getTextContent() : "";
	}

	private static String esc(String text)
	{
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] utf8(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String encoded) throws IOException
	{
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : encoded != null ? encoded.split("&") : new String[0])
		{
			String[] nameAndValue = pair.split("=", 2);
			fields.put(URLDecoder.decode(nameAndValue[0], "UTF-8"), nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
		}
		return fields;
	}

	/** The parts of a multipart/form-data request body by name. */
	private static Map<String, byte[]> formParts(HttpExchange exchange) throws Exception
	{
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] header = ("Content-Type: " + exchange.getRequestHeaders().getFirst("Content-Type") + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		Message message = new DefaultMessageBuilder().parseMessage(new SequenceInputStream(new ByteArrayInputStream(header), exchange.getRequestBody()));
		if (message.isMultipart())
		{
			for (Entity part : ((Multipart) message.getBody()).getBodyParts())
			{
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.getHeader().getField("Content-Disposition").getBody());
				if (name.find())
				{
					parts.put(name.group(1), ((SingleBody) part.getBody()).getInputStream().readAllBytes());
				}
			}
		}
		return parts;
	}

	/** A square PNG of one colour (hex RGB). */
	private static byte[] png(String colour, int size) throws IOException
	{
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), Integer.parseInt(colour, 16));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static byte[] zip(String[] names, String[] contents) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out))
		{
			for (int index = 0; index < names.length; index++)
			{
				zip.putNextEntry(new ZipEntry(names[index]));
				zip.write(utf8(contents[index]));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	private static byte[] gzip(String text) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream zip = new GZIPOutputStream(out))
		{
			zip.write(utf8(text));
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
