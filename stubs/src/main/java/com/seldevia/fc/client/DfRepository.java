// Stand-in for the content repository client (com.seldevia.fc): the store of one repository, kept in memory and written back to its folder.
package com.seldevia.fc.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;

/**
 * The folder named by the system property fc.repository.dir (DfClient.REPOSITORY_FOLDER_PROPERTY) holds one sub-folder per repository
 * (its name is the repository name) and services.properties (service name = Java class). A
 * repository folder holds:
 * <ul>
 * <li>types.properties: <code>type=[supertype] [Java class]</code>, added to the built-in types
 * below; an object's class is the nearest one named up its type's supertype chain.</li>
 * <li>one file <code>*.object.xml</code> per object, written back on save:
 * <pre>
 * &lt;object id="0900000000000001" type="dm_xfm_form" current="true"&gt;
 *   &lt;attr name="object_name"&gt;leave&lt;/attr&gt;
 *   &lt;attr name="definition_state" type="int"&gt;2&lt;/attr&gt;
 *   &lt;attr name="i_folder_id"&gt;/Forms/Leave&lt;/attr&gt;
 *   &lt;content file="leave.xml" format="xml"/&gt;
 * &lt;/object&gt;
 * </pre>
 * An attribute given more than once holds repeating values. Value types: string (default), int,
 * boolean, double, time ("mm/dd/yyyy hh:mi:ss"). A folder id may be given as the folder's path.
 * current="false" marks an old version. i_vstamp starts at 0 and goes up on every save.</li>
 * <li>content files, named relative to the repository folder.</li>
 * </ul>
 * Folders are dm_folder/dm_cabinet objects; a folder's path is its parent's path and its
 * object_name. Relations are dm_relation objects (relation_name, parent_id, child_id).
 */
class DfRepository
{
	private static final Map<File,DfRepository> REPOSITORIES = new HashMap<File,DfRepository>();

	/** One object's data; objects fetched through a session hold their own copy. */
	static class Rec
	{
		String id;
		String type;
		boolean current = true;
		Map<String,List<Object>> attrs = new LinkedHashMap<String,List<Object>>();
		byte[] content;
		String format;
		String file;
		String contentFile;

		Rec copy()
		{
			Rec copy = new Rec();
			copy.id = id;
			copy.type = type;
			copy.current = current;
			for (Map.Entry<String,List<Object>> entry : attrs.entrySet())
			{
				copy.attrs.put(entry.getKey(), new ArrayList<Object>(entry.getValue()));
			}
			copy.content = content;
			copy.format = format;
			copy.file = file;
			copy.contentFile = contentFile;
			return copy;
		}

		List<Object> values(String attr)
		{
			List<Object> values = attrs.get(attr.toLowerCase());
			return values == null ? new ArrayList<Object>() : values;
		}

		List<Object> list(String attr)
		{
			return attrs.computeIfAbsent(attr.toLowerCase(), k -> new ArrayList<Object>());
		}

		Object first(String attr)
		{
			List<Object> values = values(attr);
			return values.isEmpty() ? null : values.get(0);
		}
	}

	class Type implements IDfType
	{
		final String name;
		final String superName;
		final String className;

		Type(String name, String superName, String className)
		{
			this.name = name;
			this.superName = superName;
			this.className = className;
		}

		public String getName()
		{
			return name;
		}

		public boolean isSubTypeOf(String typeName)
		{
			for (Type type = types.get(superName); type != null; type = types.get(type.superName))
			{
				if (type.name.equals(typeName))
				{
					return true;
				}
			}
			return false;
		}
	}

	private final String name;

	private final File dir;

	private final Map<String,Type> types = new LinkedHashMap<String,Type>();

	private final Map<String,Rec> objects = new LinkedHashMap<String,Rec>();

	private final Set<String> created = new HashSet<String>();

	private int lastId;

	private DfRepository(String name, File dir)
	{
		this.name = name;
		this.dir = dir;
		defineType("dm_sysobject", null, DfDocument.class.getName());
		defineType("dm_document", "dm_sysobject", null);
		defineType("dm_folder", "dm_sysobject", DfFolder.class.getName());
		defineType("dm_cabinet", "dm_folder", null);
		defineType("dm_process", "dm_sysobject", DfProcess.class.getName());
		defineType("dm_activity", "dm_sysobject", null);
		defineType("dm_workflow", null, DfWorkflow.class.getName());
		for (String type : new String[] {"dm_relation", "dmi_package", "dmi_workitem", "dm_audittrail", "dm_type"})
		{
			defineType(type, null, null);
		}
		try
		{
			load();
		}
		catch (Exception e)
		{
			throw new DfServiceException("Cannot load repository " + name + " from " + dir, e);
		}
	}

	static synchronized DfRepository get(File root, String name)
	{
		File dir = new File(root, name).getAbsoluteFile();
		DfRepository repository = REPOSITORIES.get(dir);
		if (repository == null)
		{
			if (!dir.isDirectory())
			{
				throw new DfServiceException("No repository " + name + " in " + root);
			}
			repository = new DfRepository(name, dir);
			REPOSITORIES.put(dir, repository);
		}
		return repository;
	}

	static Properties load(File file) throws IOException
	{
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			properties.load(in);
		}
		return properties;
	}

	static ClassLoader loader()
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : DfRepository.class.getClassLoader();
	}

	String getName()
	{
		return name;
	}

	private void defineType(String type, String superName, String className)
	{
		types.put(type, new Type(type, superName, className));
	}

	private void load() throws Exception
	{
		File typeFile = new File(dir, "types.properties");
		if (typeFile.isFile())
		{
			Properties typeProperties = load(typeFile);
			for (String type : typeProperties.stringPropertyNames())
			{
				String superName = null;
				String className = null;
				for (String token : typeProperties.getProperty(type).trim().split("\\s+"))
				{
					if (token.indexOf('.') >= 0)
					{
						className = token;
					}
					else if (token.length() > 0)
					{
						superName = token.toLowerCase();
					}
				}
				defineType(type.toLowerCase(), superName, className);
			}
			for (Type type : types.values())
			{
				if (type.superName != null && !types.containsKey(type.superName))
				{
					throw new DfException("Unknown supertype " + type.superName + " of " + type.name);
				}
			}
		}
		File[] files = dir.listFiles((d, n) -> n.endsWith(".object.xml"));
		Arrays.sort(files);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		for (File file : files)
		{
			Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
			Rec rec = new Rec();
			rec.id = root.getAttribute("id");
			rec.type = root.getAttribute("type").toLowerCase();
			rec.current = !"false".equals(root.getAttribute("current"));
			rec.file = file.getName();
			if (!types.containsKey(rec.type))
			{
				throw new DfException("Unknown type " + rec.type + " in " + file);
			}
			rec.list("r_object_id").add(rec.id);
			rec.list("i_vstamp").add(Integer.valueOf(0));
			NodeList attrs = root.getElementsByTagName("attr");
			List<String> read = new ArrayList<String>();
			for (int i = 0; i < attrs.getLength(); i++)
			{
				Element attr = (Element) attrs.item(i);
				String attrName = attr.getAttribute("name").toLowerCase();
				if (!read.contains(attrName))
				{
					read.add(attrName);
					rec.list(attrName).clear();
				}
				rec.list(attrName).add(parse(attr.getAttribute("type"), attr.getTextContent()));
			}
			NodeList content = root.getElementsByTagName("content");
			if (content.getLength() > 0)
			{
				Element element = (Element) content.item(0);
				rec.format = element.hasAttribute("format") ? element.getAttribute("format") : null;
				if (element.getAttribute("file").length() > 0)
				{
					rec.contentFile = element.getAttribute("file");
					rec.content = Files.readAllBytes(new File(dir, rec.contentFile).toPath());
				}
			}
			objects.put(rec.id, rec);
		}
		for (Rec rec : objects.values())
		{
			List<Object> folders = rec.values("i_folder_id");
			for (int i = 0; i < folders.size(); i++)
			{
				String folder = format(folders.get(i));
				if (folder.startsWith("/"))
				{
					String id = folderId(folder);
					if (id == null)
					{
						throw new DfException("No folder " + folder + " for " + rec.file);
					}
					folders.set(i, id);
				}
			}
		}
	}

	private static Object parse(String type, String text)
	{
		if (type.equals("int"))
		{
			return Integer.valueOf(text.trim());
		}
		if (type.equals("boolean"))
		{
			return Boolean.valueOf(text.trim());
		}
		if (type.equals("double"))
		{
			return Double.valueOf(text.trim());
		}
		if (type.equals("time"))
		{
			Date date = DfTime.parse(text);
			if (date == null)
			{
				throw new DfException("Not a time: " + text);
			}
			return date;
		}
		return text;
	}

	IDfType getType(String typeName)
	{
		return types.get(typeName.toLowerCase());
	}

	private boolean isA(String type, String ancestor)
	{
		return type.equals(ancestor) || types.get(type).isSubTypeOf(ancestor);
	}

	synchronized DfPersistentObject getObject(DfSession session, String id)
	{
		Rec rec = objects.get(id);
		if (rec == null)
		{
			throw new DfException("No object " + id + " in repository " + name);
		}
		return instantiate(session, rec.copy());
	}

	/** A new object of the type with a new id; the store takes it on its first save(). */
	synchronized DfPersistentObject newObject(DfSession session, String typeName)
	{
		Rec rec = new Rec();
		rec.type = typeName.toLowerCase();
		if (!types.containsKey(rec.type))
		{
			throw new DfException("Unknown type " + typeName);
		}
		do
		{
			rec.id = String.format("09%014x", Integer.valueOf(++lastId));
		}
		while (objects.containsKey(rec.id) || created.contains(rec.id));
		created.add(rec.id);
		rec.list("r_object_id").add(rec.id);
		rec.list("i_vstamp").add(Integer.valueOf(0));
		return instantiate(session, rec);
	}

	private DfPersistentObject instantiate(DfSession session, Rec rec)
	{
		String className = null;
		for (Type type = types.get(rec.type); type != null && className == null; type = types.get(type.superName))
		{
			className = type.className;
		}
		DfPersistentObject object;
		try
		{
			object = className == null ? new DfPersistentObject() : (DfPersistentObject) Class.forName(className, true, loader()).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			throw new DfException("Cannot create " + className + " for type " + rec.type, e);
		}
		object.bind(session, rec);
		return object;
	}

	/**
	 * Current versions (all versions with (all)) of a type and its subtypes; for dm_type, one row
	 * per type with name and super_name.
	 */
	List<Rec> scan(String typeName, boolean all)
	{
		if (!types.containsKey(typeName))
		{
			throw new DfException("Unknown type " + typeName);
		}
		List<Rec> found = new ArrayList<Rec>();
		if (typeName.equals("dm_type"))
		{
			for (Type type : types.values())
			{
				Rec rec = new Rec();
				rec.id = String.format("03%014x", Integer.valueOf(found.size() + 1));
				rec.type = typeName;
				rec.list("r_object_id").add(rec.id);
				rec.list("name").add(type.name);
				rec.list("super_name").add(type.superName == null ? "" : type.superName);
				found.add(rec);
			}
			return found;
		}
		for (Rec rec : objects.values())
		{
			if (isA(rec.type, typeName) && (all || rec.current))
			{
				found.add(rec);
			}
		}
		return found;
	}

	synchronized DfCollection query(String text)
	{
		return new DqlQuery(this, text).run();
	}

	/** Rows of the dm_relation objects with the given name and the object at the given end (parent_id or child_id): r_object_id, relation_name, parent_id, child_id. */
	synchronized DfCollection relatives(String end, String id, String relationName)
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Rec rec : scan("dm_relation", true))
		{
			if (id.equals(format(rec.first(end))) && relationName.equals(format(rec.first("relation_name"))))
			{
				rows.add(new Object[] {rec.id, rec.first("relation_name"), rec.first("parent_id"), rec.first("child_id")});
			}
		}
		return new DfCollection(Arrays.asList("r_object_id", "relation_name", "parent_id", "child_id"), rows);
	}

	/** The id of the folder or cabinet at the path, or null. */
	synchronized String folderId(String path)
	{
		String wanted = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		for (Rec rec : scan("dm_folder", false))
		{
			if (wanted.equals(folderPath(rec)))
			{
				return rec.id;
			}
		}
		return null;
	}

	private String folderPath(Rec folder)
	{
		String parent = format(folder.first("i_folder_id"));
		String prefix = parent.length() == 0 || parent.startsWith("/") ? parent : objects.containsKey(parent) ? folderPath(objects.get(parent)) : "?";
		return prefix + "/" + format(folder.first("object_name"));
	}

	/**
	 * Stores the object's data, applies the pending folder unlinks and links, raises i_vstamp and
	 * writes the object's file (and its content file when the content changed).
	 */
	synchronized void save(Rec rec, List<String> links, List<String> unlinks)
	{
		boolean isNew = created.remove(rec.id);
		Rec stored = isNew ? new Rec() : objects.get(rec.id);
		if (stored == null)
		{
			throw new DfException("No object " + rec.id + " in repository " + name);
		}
		List<Object> folders = links.isEmpty() && unlinks.isEmpty() ? null : rec.list("i_folder_id");
		for (String id : unlinks)
		{
			if (!folders.remove(id))
			{
				throw new DfException("Object " + rec.id + " is not linked to folder " + id);
			}
		}
		for (String id : links)
		{
			if (folders.contains(id))
			{
				throw new DfException("Object " + rec.id + " is already linked to folder " + id);
			}
			folders.add(id);
		}
		List<Object> vstamp = rec.list("i_vstamp");
		vstamp.clear();
		vstamp.add(Integer.valueOf(isNew ? 0 : toInt(stored.first("i_vstamp")) + 1));
		if (rec.content != stored.content && rec.content != null && rec.contentFile == null)
		{
			rec.contentFile = rec.id + "." + (rec.format == null ? "bin" : rec.format);
		}
		try
		{
			if (rec.content != stored.content && rec.content != null)
			{
				Files.write(new File(dir, rec.contentFile).toPath(), rec.content);
			}
			write(rec);
		}
		catch (IOException e)
		{
			throw new DfException("Cannot write object " + rec.id, e);
		}
		objects.put(rec.id, rec.copy());
	}

	private void write(Rec rec) throws IOException
	{
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		out.append("<object id=\"").append(escape(rec.id)).append("\" type=\"").append(rec.type).append('"');
		out.append(rec.current ? ">\n" : " current=\"false\">\n");
		for (Map.Entry<String,List<Object>> entry : rec.attrs.entrySet())
		{
			for (Object value : entry.getValue())
			{
				if (entry.getKey().equals("r_object_id"))
				{
					continue;
				}
				String text = entry.getKey().equals("i_folder_id") && objects.containsKey(value) ? folderPath(objects.get(value)) : format(value);
				String type = value instanceof Integer ? "int" : value instanceof Boolean ? "boolean" : value instanceof Double ? "double" : value instanceof Date ? "time" : null;
				out.append("\t<attr name=\"").append(entry.getKey()).append(type == null ? "" : "\" type=\"" + type).append("\">");
				out.append(escape(text)).append("</attr>\n");
			}
		}
		if (rec.contentFile != null || rec.format != null)
		{
			out.append("\t<content");
			out.append(rec.contentFile == null ? "" : " file=\"" + escape(rec.contentFile) + "\"");
			out.append(rec.format == null ? "" : " format=\"" + escape(rec.format) + "\"");
			out.append("/>\n");
		}
		out.append("</object>\n");
		String file = rec.file == null ? rec.id + ".object.xml" : rec.file;
		Files.write(new File(dir, file).toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String format(Object value)
	{
		if (value == null)
		{
			return "";
		}
		return value instanceof Date ? new DfTime((Date) value).asString(DfTime.DEFAULT_PATTERN) : value.toString();
	}

	static int toInt(Object value)
	{
		if (value instanceof Number)
		{
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean)
		{
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		String text = format(value).trim();
		return text.length() == 0 ? 0 : Integer.parseInt(text);
	}

	static boolean toBoolean(Object value)
	{
		if (value instanceof Boolean)
		{
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number)
		{
			return ((Number) value).doubleValue() != 0;
		}
		String text = format(value).trim();
		return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("t") || text.equals("1");
	}

	static Date toDate(Object value)
	{
		if (value instanceof Date)
		{
			return (Date) value;
		}
		return format(value).trim().length() == 0 ? null : DfTime.parse(format(value));
	}

	/**
	 * Compares two values after bringing them to one type (boolean, time, number, else string);
	 * null when either is unset or they can't be brought together.
	 */
	static Integer compare(Object a, Object b)
	{
		if (a == null || b == null)
		{
			return null;
		}
		if (a instanceof Boolean || b instanceof Boolean)
		{
			return Integer.valueOf(Boolean.compare(toBoolean(a), toBoolean(b)));
		}
		if (a instanceof Date || b instanceof Date)
		{
			Date x = toDate(a);
			Date y = toDate(b);
			return x == null || y == null ? null : Integer.valueOf(x.compareTo(y));
		}
		if (a instanceof Number || b instanceof Number)
		{
			try
			{
				return Integer.valueOf(Double.compare(Double.parseDouble(format(a).trim()), Double.parseDouble(format(b).trim())));
			}
			catch (NumberFormatException e)
			{
				// compared as text below
			}
		}
		return Integer.valueOf(format(a).compareTo(format(b)));
	}
}
