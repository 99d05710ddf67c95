package com.pelvirex.collector.plugin.settings;

import com.pelvirex.collector.plugin.QueryPlugin;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.settings.di.DependencyInjector;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.di.PropertyArray;
import com.pelvirex.collector.plugin.settings.di.PropertyObject;
import com.pelvirex.collector.plugin.settings.di.parser.TypeParser;
import com.pelvirex.collector.plugin.settings.di.source.NamedPropertySource;
import com.pelvirex.collector.plugin.settings.di.source.NamedPropertySourceWithExclusions;
import com.pelvirex.collector.plugin.settings.di.source.PropertySource;
import com.pelvirex.collector.plugin.settings.di.source.QueryPropertySource;
import com.pelvirex.collector.plugin.settings.di.source.RequestPropertySource;
import com.pelvirex.collector.plugin.settings.validation.SimpleSettingsValidator;
import com.pelvirex.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ini4j.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Fills instance of subclass of {@link PluginSettings} with values from instance of {@link QueryRequest} and ini config file for exact plugin. To
 * create settings-object this class uses reflection to get class fields that marked with annotations {@link Property} or {@link PropertyArray}.
 * Result values of such fields can be fetched from following sources in prioritized order:
 * <ol>
 * <li>Request parameters</li>
 * <li>Plugin configuration file</li>
 * <li>Default values</li>
 * </ol>
 *
 * </p>
 *
 * <p>
 * Each annotaion has a value which is a set of keys that can present in sources. The first existing key will have a priority.
 * </p>
 *
 * <p>
 * If field is LIST then if annotation doesn't specify concrete element type plugin values parsed as strings. Else if this annotation set for field
 * of type Integer,Boolean or Enum then properties values parses as this type for all elements.
 * </p>
 *
 * @see PropertiesLoader
 * @see PropertyArray
 *
 */
public class SettingsFactory<T extends PluginSettings> {
	public static Logger logger = LoggerFactory.getLogger(SettingsFactory.class);
	private SettingsFactory() {}
	private QueryRequest req;
	private PropertiesManager propMgr;
	private Class<T> clazz;

	private DependencyInjector di;

	/**
	 * Constructor.
	 * @param clazz final class of settings-object
	 * @param req Query Request coming from MI server
	 * @param propertiesManager property manager of appropriate plugin - containts parsed plugin properties and default values
	 */
	@Deprecated
	private SettingsFactory(Class<T> clazz, QueryRequest req, PropertiesManager propertiesManager) {
		this.clazz = clazz;
		this.req = req;
		this.propMgr = propertiesManager;
	}

	/**
	 * Creates a new settings object for plugin, based on query request and defined in given plugin class. Also used properties manager, that handles
	 * plugin configuration properties.
	 * @param clazz final class of settings-object
	 * @param req Query Request coming from MI server
	 * @param plugin corresponding plugin
	 * @return instance of subclass of {@link PluginSettings}, filled by values from request and properies
	 */
	@Deprecated
	public static <E extends PluginSettings> E createInstance(Class<E> clazz, QueryRequest req, QueryPlugin plugin) throws Exception {
		return createInstance(clazz, req, PropertiesManager.getInstance(plugin));
	}

	/**
	 * Creates a new settings object for plugin, based on query request and defined in given plugin class.
	 * @param clazz final class of settings-object
	 * @param req Query Request coming from MI server
	 * @return instance of subclass of {@link PluginSettings}, filled by values from request and properies
	 */
	@Deprecated
	public static <E extends PluginSettings> E createInstance(Class<E> clazz, QueryRequest req) throws Exception {
		SettingsFactory<E> factory = new SettingsFactory<E>(clazz, req, null);
		return factory.create();
	}

	/**
	 * Creates a new settings object for plugin, based on query request and defined in given plugin class. Also used properties manager, that handles
	 * plugin configuration properties.
	 * @param clazz final class of settings-object
	 * @param req Query Request coming from MI server
	 * @param propertiesManager property manager of appropriate plugin - containts parsed plugin properties and default values
	 * @return instance of subclass of {@link PluginSettings}, filled by values from request and properies
	 */
	@Deprecated
	public static <E extends PluginSettings> E createInstance(Class<E> clazz, QueryRequest req, PropertiesManager propertiesManager) throws Exception {

		SettingsFactory<E> factory = new SettingsFactory<E>(clazz, req, propertiesManager);
		return factory.create();
	}

	/**
	 * Creates a new settings object for plugin, based on query request and defined in given plugin class. Also used properties manager, that handles
	 * plugin configuration properties.
	 * @param clazz final class of settings-object
	 * @param req Query Request coming from MI server
	 * @param plugin corresponding plugin
	 * @return instance of subclass of {@link PluginSettings}, filled by values from request and properies
	 */
	public static <E extends PluginSettings> E create(Class<E> clazz, QueryRequest req, QueryPlugin plugin) throws Exception {
		return create(clazz, req, plugin.getClass());
	}

	public static <E extends PluginSettings> E create(Class<E> clazz, QueryRequest req, Class<? extends QueryPlugin> pluginClazz) throws Exception {
		PluginSettings settings = custom().with(req).with(pluginClazz).create(clazz);
		return (E)settings.parseQueryRequest(req);
	}

	public static <E extends PluginSettings> E createSettings(Class<E> clazz, QueryRequest req, Class<? extends MIPlugin> pluginClazz) throws Exception {
		PluginSettings settings = custom().with(req).withV2(pluginClazz).create(clazz);
		return (E)settings.parseQueryRequest(req);
	}

	public static <E extends PluginSettings> E create(Class<E> clazz, QueryRequest req) throws Exception {
		// define proeprty sources
		Options queryProps = PropertiesLoader.loadFromString(req.getInterpolatedQuery());
		NamedPropertySourceWithExclusions queryConf = new NamedPropertySourceWithExclusions(queryProps, "query", "command", "fields", "aggregates",
				"filter", "sort", "metrics", "dimensions");
		NamedPropertySource reqProps = new NamedPropertySource(RequestPropertySource.toOptions(req.getPluginProperties()), "request");

		// create dependency injector
		@SuppressWarnings({ "rawtypes", "unchecked" })
		DependencyInjector<E> di = new DependencyInjector().addDefaultTypeParsers().addPropertySource(queryConf).addPropertySource(reqProps);
		// create settings instance
		PluginSettings settings = di.createInstance(clazz);

		return (E)settings.parseQueryRequest(req);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Deprecated
	private T create() throws Exception {
		T settings = clazz.newInstance();

		Stack<Class<? extends PluginSettings>> classStack = new Stack<Class<? extends PluginSettings>>();
		Class c = clazz;
		// Walk from the requested class up through every superclass that is still a
		// PluginSettings, pushing each one, so that popping later processes the topmost settings
		// class first and the requested class last.
		while (PluginSettings.class.isAssignableFrom(c)) {
			classStack.push(c);
			c = c.getSuperclass();
		}

		// Fields are filled base class first; because each field is declared in exactly one class,
		// the order matters only for nested objects and for any side effects of field setters in
		// parse methods.
		while (!classStack.empty()) {
			c = classStack.pop();
			proccesFields(settings, c);
		}

		// parseQueryRequest may return a different instance than the one passed in, so the result
		// replaces settings before validation rather than being discarded.
		settings = (T)settings.parseQueryRequest(req);
		SimpleSettingsValidator.validate(settings);
		return settings;
	}

	@SuppressWarnings("rawtypes")
	@Deprecated
	private void proccesFields(Object obj, Class objClass) throws Exception {
		logger.debug("Parse fields for class {}", objClass.getName());
		Field[] fields = objClass.getDeclaredFields();
		for (Field f : fields) {
			f.setAccessible(true);
			if (f.isAnnotationPresent(Property.class)) {
				fillProperty(obj, f);
			}
			if(f.isAnnotationPresent(PropertyObject.class)) {
				logger.debug("Parse fields of inner object {}", f.getName());
				// A nested @PropertyObject field left null by its declaration is created with the
				// no-argument constructor of the declared field type; an existing instance is kept
				// and filled in place.
				if(f.get(obj) == null) {
					f.set(obj, f.getType().newInstance());
				}
				Object innObject = f.get(obj);
				// Recursion uses the runtime class of the nested object, so a subclass instance
				// assigned at declaration gets its own declared fields scanned, but not the fields
				// of its superclasses.
				proccesFields(innObject, innObject.getClass());
			} 
			if (f.isAnnotationPresent(PropertyArray.class)) {
				fillPropertyArray(obj, f);
			}
		}
	}

	@Deprecated
	@SuppressWarnings("unchecked")
	private void fillPropertyArray(Object obj, Field f) throws Exception {
		PropertyArray prop = f.getAnnotation(PropertyArray.class);
		String[] keys = prop.value();
		if (keys.length < 1) throw new IllegalArgumentException("PluginProperty should contains at least one key");
		// Keys are tried in annotation order and the first one present in the request or the
		// config file wins, even if its value turns out to be empty.
		String key = getFirstExistsPropertyKey(keys);

		if (key == null) {
			logger.debug("Value for keys [{}] not found. Use defualt value", StringUtils.join(keys));
			return;
		}

		logger.debug("Parse array for key '{}'", key);
		List<?> val = null;
		// Only fields declared exactly as List or ArrayList are handled; any other field type with
		// @PropertyArray is silently left at its default.
		if (f.getType().equals(List.class) || f.getType().equals(ArrayList.class)) {
			if (!(f.getGenericType() instanceof ParameterizedType)) {
				logger.warn("List '{}' not parameterized. Parse values as strings", key);
				// Without a generic parameter the values stay strings; parseStringArray returns an
				// empty list rather than null for a blank value, so this branch sets an empty list
				// in that case.
				val = parseStringArray(key, prop.separator());

				if (val == null) {
					logger.debug("Setting '{}' not found. Use default value", key);
					return;
				}

				logger.debug("Setting '{}' => [{}]", key, StringUtils.join(val));
				f.set(obj, val);
				return;
			}

			boolean isValidType = false;
			// Only the first type argument is read, and it must be a plain Class; a wildcard or
			// nested generic such as List<List<String>> makes this cast throw ClassCastException.
			Class<?> typeOfGeneric = (Class<?>)((ParameterizedType)f.getGenericType()).getActualTypeArguments()[0];

			if (typeOfGeneric.equals(String.class)) {
				val = parseStringArray(key, prop.separator());
				isValidType = true;
			}
			if (typeOfGeneric.equals(char.class) || typeOfGeneric.equals(Character.class)) {
				val = parseCharacterArray(key, prop.separator());
				isValidType = true;
			}
			if (typeOfGeneric.equals(int.class) || typeOfGeneric.equals(Integer.class)) {
				val = parseIntegerArray(key, prop.separator());
				isValidType = true;
			}
			if (typeOfGeneric.equals(boolean.class) || typeOfGeneric.equals(Boolean.class)) {
				val = parseBooleanArray(key, prop.separator());
				isValidType = true;
			}
			if (typeOfGeneric.isEnum()) {
				val = parseEnumArray(key, prop.separator(), typeOfGeneric);
				isValidType = true;
			}

			// An unsupported element type leaves val null and isValidType false, so it falls
			// through to the exception below instead of quietly keeping the default.
			if (val != null) {
				logger.debug("Setting '{}' => [{}]", key, StringUtils.join(val));
				f.set(obj, val);
				return;
			} else if (isValidType) {
				logger.debug("Setting '{}' not found. Use default value", key);
				return;
			}

			throw new IllegalStateException(String.format("PluginProperty annotation not suitable for lists of class '%s'", typeOfGeneric.getName()));
		}
	}

	@Deprecated
	private void fillProperty(Object obj, Field f) throws Exception {
		Property property = f.getAnnotation(Property.class);
		String[] keys = property.value();
		if (keys.length < 1) throw new IllegalArgumentException("PluginProperty should contains at least one key");

		String key = getFirstExistsPropertyKey(keys);
		if (key == null) {
			logger.debug("Value for keys [{}] not found. Use defualt value", StringUtils.join(keys));
			return;
		}

		logger.debug("Parse value for key '{}'", key);
		Object val = null;
		boolean isValidType = false;
		// The type checks are independent ifs, not else-ifs, but at most one can match a given
		// field type, so only one parser runs.
		if (f.getType().equals(String.class)) {
			val = parseString(key, property.partRegex(), property.group());
			isValidType = true;
		}
		if (f.getType().equals(int.class) || f.getType().equals(Integer.class)) {
			val = parseInteger(key, property.partRegex(), property.group());
			isValidType = true;
		}
		if (f.getType().equals(boolean.class) || f.getType().equals(Boolean.class)) {
			val = parseBoolean(key, property.partRegex(), property.group());
			isValidType = true;
		}
		if (f.getType().equals(char.class) || f.getType().equals(Character.class)) {
			val = parseCharacter(key, property.partRegex(), property.group());
			isValidType = true;
		}
		if (f.getType().isEnum()) {
			val = parseEnumValue(key, property.partRegex(), property.group(), f.getType());
			isValidType = true;
		}

		// A null val with a supported type means no usable value was found (or the regex group was
		// null), so the field keeps whatever its initializer assigned.
		if (val != null) {
			f.set(obj, val);
			return;
		} else if (isValidType) {
			logger.debug("Setting '{}' not found. Use default value", key);
			return;
		}

		throw new IllegalStateException(String.format("PluginProperty annotation not suitable for fields of class '%s'", f.getType().getName()));
	}

	@Deprecated
	private List<String> parseStringArray(String key, String separator) {
		String str = parseString(key);
		if (StringUtils.isNullOrWhitespace(str)) {
			return Collections.emptyList();
		}
		// The split call is passed true as its third argument, and each element is then trimmed
		// and stripped of quotes; for example, with separator "," the value  a, "b" ,c  becomes
		// [a, b, c].
		String[] strArray = StringUtils.split(str, separator, true);
		strArray = StringUtils.trim(strArray);
		strArray = StringUtils.stripQuotes(strArray);
		return new ArrayList<String>(Arrays.asList(strArray));
	}

	@Deprecated
	private List<Character> parseCharacterArray(String key, String separator) {
		List<String> strs = parseStringArray(key, separator);
		List<Character> res = new ArrayList<Character>(strs.size());
		for (String s : strs) {
			res.add(convertToChar(s));
		}
		return res;
	}

	@Deprecated
	private List<Integer> parseIntegerArray(String key, String separator) {
		List<String> strs = parseStringArray(key, separator);
		List<Integer> res = new ArrayList<Integer>(strs.size());
		for (String s : strs) {
			res.add(convertToInt(s));
		}
		return res;
	}

	@Deprecated
	private List<Boolean> parseBooleanArray(String key, String separator) {
		List<String> strs = parseStringArray(key, separator);
		List<Boolean> res = new ArrayList<Boolean>(strs.size());
		for (String s : strs) {
			res.add(convertToBool(s));
		}
		return res;
	}

	@Deprecated
	private List<Object> parseEnumArray(String key, String separator, Class<?> enumClass) {
		List<String> strs = parseStringArray(key, separator);
		List<Object> res = new ArrayList<Object>(strs.size());
		for (String s : strs) {
			res.add(convertToEnum(s, enumClass));
		}
		return res;
	}

	@Deprecated
	private String parseString(String key) {
		if (req != null) {
			// A request value wins only when it is non-empty; this calls isEmpty directly, so
			// getPluginProperty is expected to return an empty string rather than null for a
			// missing key.
			String val = req.getPluginProperty(key);
			if (!val.isEmpty()) {
				val = StringUtils.unescapeHtml(val);
				logger.debug("Setting from request '{}' => '{}'", key, val);
				return val;
			}
		}
		if (propMgr != null) {
			String val = propMgr.getPropertyStr(key);
			// Config values that are null or only whitespace are treated as absent, which is
			// stricter than the request check above, where a whitespace-only value is still
			// accepted.
			if (!StringUtils.isNullOrWhitespace(val)) {
				val = StringUtils.unescapeHtml(val);
				logger.debug("Setting from config file '{}' => '{}'", key, val);
				return val;
			}
		}
		return null;
	}

	@Deprecated
	private String parseString(String key, String partRegex, String groupName) {
		String val = parseString(key);
		// With no partRegex, the whole value is returned unchanged.
		if (val == null || partRegex == null || partRegex.isEmpty()) {
			return val;
		}

		Matcher matcher = Pattern.compile(partRegex).matcher(val);
		// The regex must match the entire value, not just part of it; on success the named group
		// is returned, and that group may be null if it did not take part in the match.
		if (matcher.matches()) {
			String groupVal = matcher.group(groupName);
			logger.debug("Get group '{}' from '{}' => '{}'", groupName, key, groupVal);
			return groupVal;
		}
		// A value that is present but does not fully match partRegex is a hard error rather than a
		// fallback to the default.
		throw new IllegalArgumentException(String.format("Value of param '%s' not matches to regex '%s'", key, partRegex));
	}

	@Deprecated
	private Character parseCharacter(String key, String partRegex, String group) {
		String val = parseString(key, partRegex, group);
		return convertToChar(val);
	}

	@Deprecated
	private Integer parseInteger(String key, String partRegex, String group) {
		String valStr = parseString(key, partRegex, group);
		return convertToInt(valStr);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Deprecated
	private Object parseEnumValue(String key, String partRegex, String group, Class<?> enumClass) {
		if (!enumClass.isEnum()) throw new IllegalArgumentException(String.format("Class of field '%s' should be enum", key));

		String val = parseString(key, partRegex, group);
		if (val == null) {
			return null;
		}

		return convertToEnum(val, enumClass);
	}

	@Deprecated
	private Boolean parseBoolean(String key, String partRegex, String group) {
		String val = parseString(key, partRegex, group);
		return convertToBool(val);
	}

	@Deprecated
	private static Integer convertToInt(String str) {
		// An empty string maps to null, so the caller keeps the field's default; an array element
		// that is empty, however, adds a null entry to the list.
		if (str == null || str.isEmpty()) {
			return null;
		}
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException(str + ": does not appear to be a integer parameter");
		}

	}

	@Deprecated
	private static Boolean convertToBool(String str) {
		// Matching ignores case: y, yes, on, t, true and 1 mean true; n, no, off, f, false, 0 and
		// the empty string mean false; anything else throws.
		if (str == null) {
			return null;
		}
		if (str != null && Pattern.matches("(?i)^(y(es)?|on|t(rue)?|1)$", str)) {
			return true;
		} else if (str != null && !Pattern.matches("(?i)^(no?|off|f(alse)?|0)?$", str)) {
			throw new IllegalArgumentException(str + ": does not appear to be a boolean parameter");
		} else {
			return false;
		}
	}

	@Deprecated
	private static Character convertToChar(String str) {
		if (str == null) {
			return null;
		}
		// The value must be exactly one UTF-16 char; an empty string or a surrogate pair is
		// rejected.
		if (str.length() != 1) {
			throw new IllegalArgumentException(String.format("%s : does not appear to be a character parameter. Value must be a single character.", str));
		}

		return str.charAt(0);
	}

	@Deprecated
	private static Object convertToEnum(String str, Class<?> enumClass) {
		if (!enumClass.isEnum()) throw new IllegalArgumentException(String.format("Class '%s' should be enum", enumClass.getName()));

		try {
			// Enum values are built through a public static fromString(String) method on the enum
			// itself rather than valueOf, so every enum used in settings must declare one.
			Method method = enumClass.getMethod("fromString", String.class);
			Object result = method.invoke(null, str);
			return result;
		} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			logger.error(e.getMessage());
			throw new IllegalStateException(String.format("Cann't convert value '%s' to enum. Target enum should contains 'fromString' method", str));
		}
	}

	@Deprecated
	private String getFirstExistsPropertyKey(String[] keys) {
		for (String key : keys) {
			// The request is checked before the properties manager, but a key counts as found if
			// either one has it, even when the value there is blank.
			if ((req != null && req.hasProperty(key)) || (propMgr != null && propMgr.hasProperty(key))) {
				return key;
			}
		}
		return null;
	}
	
	/**
	 * These two lists belong to the builder path used by custom(); typeParsers is never populated
	 * in this class.
	 */
	private List<PropertySource> propertySources = new ArrayList<PropertySource>();
	private List<TypeParser> typeParsers = new ArrayList<TypeParser>();
	
	public static SettingsFactory custom() {
		return new SettingsFactory();
	}
	
	public SettingsFactory with(QueryRequest req) {
		// Sources are queried in the order they are added, so the request's query text ranks above
		// its plugin properties, and both rank above any config added later by with(pluginClazz).
		QueryPropertySource queryProp = new QueryPropertySource(req.getInterpolatedQuery());
		RequestPropertySource reqProps = new RequestPropertySource(req);
		propertySources.add(queryProp);
		propertySources.add(reqProps);
		return this;
	}
	
	public SettingsFactory with(Class<? extends QueryPlugin> pluginClazz) {
		Options externalProps = PropertiesLoader.loadExternalPluginProperties(pluginClazz);
		NamedPropertySource externalConf = new NamedPropertySource(externalProps, "external config");
		Options internalProps = PropertiesLoader.loadInternalPluginProperties(pluginClazz);
		NamedPropertySource internalConf = new NamedPropertySource(internalProps, "internal config");

		// The external config is added before the internal one, so values in the external file
		// override those bundled with the plugin.
		propertySources.add(externalConf);
		propertySources.add(internalConf);
		return this;
	}

	public SettingsFactory withV2(Class<? extends MIPlugin> pluginClazz) {
		Options externalProps = PropertiesLoader.loadExternalPluginPropertiesV2(pluginClazz);
		NamedPropertySource externalConf = new NamedPropertySource(externalProps, "external config");
		Options internalProps = PropertiesLoader.loadInternalPluginPropertiesV2(pluginClazz);
		NamedPropertySource internalConf = new NamedPropertySource(internalProps, "internal config");

		propertySources.add(externalConf);
		propertySources.add(internalConf);
		return this;
	}
	
	public SettingsFactory with(QueryPlugin plugin) {
		return with(plugin.getClass());
	}
	
	public SettingsFactory with(PropertySource propertySource) {
		propertySources.add(propertySource);
		return this;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <E extends PluginSettings> E create(Class<E> pluginClazz) throws Exception {
		// A new injector is built on each call from the sources gathered so far, so repeated calls
		// on the same factory reuse all earlier sources.
		this.di = new DependencyInjector().addDefaultTypeParsers().addPropertySources(propertySources);
		return (E)this.di.createInstance(pluginClazz);
	}
}
