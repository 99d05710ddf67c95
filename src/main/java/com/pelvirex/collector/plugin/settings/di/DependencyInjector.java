/*
 * Creates a settings object by reflection and fills its annotated fields from an ordered list of
 * property sources. createInstance builds the object and hands it to fillFields, which sends each
 * field to fillValue, fillArray or fillObject by its annotation; fillObject recurses into nested
 * objects. Each filler picks a key, reads the raw string, and converts it with a type parser
 * unless the target is String. Per-field failures are gathered in the shared errors list rather
 * than thrown, and createInstance reports them together as one ValidationException. Sources and
 * parsers must be registered before createInstance, and their order decides priority.
 */
package com.pelvirex.collector.plugin.settings.di;

import com.pelvirex.collector.plugin.settings.di.parser.BooleanParser;
import com.pelvirex.collector.plugin.settings.di.parser.CharacterParser;
import com.pelvirex.collector.plugin.settings.di.parser.EnumParser;
import com.pelvirex.collector.plugin.settings.di.parser.IntegerParser;
import com.pelvirex.collector.plugin.settings.di.parser.MultiPatternParser;
import com.pelvirex.collector.plugin.settings.di.parser.PropertyParser;
import com.pelvirex.collector.plugin.settings.di.parser.TypeParser;
import com.pelvirex.collector.plugin.settings.di.parser.URLParser;
import com.pelvirex.collector.plugin.settings.di.source.PropertySource;
import com.pelvirex.collector.plugin.settings.validation.SimpleSettingsValidator;
import com.pelvirex.collector.plugin.settings.validation.Validate;
import com.pelvirex.collector.plugin.settings.validation.ValidationException;
import com.pelvirex.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependencyInjector<T> {

    public static Logger logger = LoggerFactory.getLogger(DependencyInjector.class);

    /**
     * Earlier sources outrank later ones, both when choosing among alias keys and when reading the
     * value.
     */
    private List<PropertySource> propertySources;
    /**
     * Searched in insertion order, and the first parser whose isTypeSupported accepts the type is
     * used.
     */
    private List<TypeParser> typeParsers;
    /**
     * Accumulates across fillFields calls, including nested objects, and is cleared at the start
     * of each createInstance call.
     */
    private List<String> errors;
    private SimpleSettingsValidator validator;


    public DependencyInjector() {
        propertySources = new ArrayList<>();
        typeParsers = new ArrayList<>();
        errors = new ArrayList<>();
        validator = new SimpleSettingsValidator();
    }

    public DependencyInjector<T> addPropertySource(PropertySource propertySource)
    {
        propertySources.add(propertySource);
        return this;
    }

    public DependencyInjector<T> addPropertySources(Collection<PropertySource> propertySources)
    {
        this.propertySources.addAll(propertySources);
        return this;
    }


    public DependencyInjector<T> addTypeParser(TypeParser typeParser)
    {
        this.typeParsers.add(typeParser);
        return this;
    }

    private List<String> getErrors()
    {
        return errors;
    }

    /**
     * These are appended after any parsers already registered, so a custom parser added earlier
     * wins for any type both support.
     */
    public DependencyInjector<T> addDefaultTypeParsers() {
        typeParsers.add(new BooleanParser());
        typeParsers.add(new CharacterParser());
        typeParsers.add(new IntegerParser());
        typeParsers.add(new URLParser());
        typeParsers.add(new MultiPatternParser());

        typeParsers.add(new EnumParser());
        return this;
    }

    /**
     * Requires a no-arg constructor that Class.newInstance can call, and a failure there
     * propagates directly instead of being collected. For example, two bad fields produce a
     * message of "- msgA;\n- msgB;\n".
     */
    public T createInstance(Class<T> clazz) throws Exception {
    	T res = clazz.newInstance();
        // Clearing here lets one injector be reused, since the list otherwise keeps errors from
        // earlier calls.
        errors.clear();
        fillFields(res);

        List<String> errors = getErrors();
        if(errors.size() > 0)
        {
            StringBuilder b = new StringBuilder();
            for(String error : errors)
            {
                b.append("- ");
                b.append(error);
                b.append(";");
                b.append("\n");
            }
            throw new ValidationException(b.toString());
        }
        return res;
    }

    /**
     * Each field's exception is logged with the field name and only its message is recorded, so
     * one bad field does not stop the rest. Nested objects recurse into this method and add to the
     * same list.
     */
    private void fillFields(Object obj) throws Exception
    {
        final Class<?> clazz = obj.getClass();
        final Map<String, Field> fieldsMap = getFields(clazz);
        // The LinkedHashMap keeps subclass fields ahead of superclass fields, which fixes the fill
        // order.
        for (String fieldName: fieldsMap.keySet()) {
            try
            {
                final Field curField = fieldsMap.get(fieldName);
                if (curField.isAnnotationPresent(Property.class))
                {
                    fillValue(obj, curField);
                }
                else if (curField.isAnnotationPresent(PropertyArray.class))
                {
                    fillArray(obj, curField);
                }
                else if (curField.isAnnotationPresent(PropertyObject.class))
                {
                    fillObject(obj, curField);
                }
            }
            catch(Exception e)
            {
                final String msg = String.format("Error while parsing field '%s'. %s", fieldName, e.getMessage());
                logger.error(msg);
                errors.add(e.getMessage());
            }
        }

    }

    /**
     * Walks from the concrete class up to Object and collects only annotated fields. Because
     * subclasses are visited first, a superclass field with the same name is skipped and the
     * subclass declaration wins.
     */
    private Map<String, Field> getFields(Class<?> clazz)
    {
        Map<String, Field> res = new LinkedHashMap<>();
        Class<?> tmpClass = clazz;
        while (!tmpClass.equals(Object.class)) {
            for (Field f : tmpClass.getDeclaredFields()) {
                if (f.isAnnotationPresent(Property.class) ||
                        f.isAnnotationPresent(PropertyArray.class) ||
                        f.isAnnotationPresent(PropertyObject.class))  {
                    if(res.containsKey(f.getName()))
                    {
                        logger.debug("Field '{}' already presents in list. It was overridden", f.getName());
                        continue;
                    }
                    res.put(f.getName(), f );
                }
            }
            tmpClass = tmpClass.getSuperclass();
        }

        logger.debug("Annotated fields found: {}", res.size());
        return res;
    }

    private TypeParser getParser(Field field, Class<?> clazz) throws InstantiationException, IllegalAccessException {
        if(field.isAnnotationPresent(PropertyParser.class)) {
            PropertyParser parserAnnotation = field.getAnnotation(PropertyParser.class);
            return parserAnnotation.value().newInstance();
        }

        return getParser(clazz);
    }

    private TypeParser getParser(Field field) throws InstantiationException, IllegalAccessException {
        if(field.isAnnotationPresent(PropertyParser.class)) {
            PropertyParser parserAnnotation = field.getAnnotation(PropertyParser.class);
            return parserAnnotation.value().newInstance();
        }

        return getParser(field.getType());
    }

    /**
     * Returns null when no registered parser supports the type, and callers turn that into an
     * IllegalStateException.
     */
    private TypeParser getParser(Class<?> clazz) {
        for (TypeParser parser : typeParsers) {
            if(parser.isTypeSupported(clazz))
            {
                return parser;
            }
        }
        return null;
    }


    private void fillValue(Object obj, Field f) throws ValidationException, IllegalAccessException, InstantiationException {
        final Property property = f.getAnnotation(Property.class);
        f.setAccessible(true);
        final String[] keys = property.value();

        // An empty key array is a configuration error, and fillFields records it like any other
        // field failure.
        if(keys.length < 1)
        {
            throw new IllegalArgumentException("Property should contains at least one key");
        }

        // The chosen key follows source priority, not the order of keys in the annotation.
        final String key = getPrimaryExistedKey(keys);

        // A missing key leaves the field's initializer value in place; the value is read here only
        // for logging.
        if (key == null) {
            Object def = f.get(obj);
            logger.debug("Value for keys [{}] not found. Use default value: '{}'", StringUtils.join(keys), def);
            return;
        }

        // This may be only a named regex group of the raw value rather than the whole string.
        final String strValue = parseString(key, property.partRegex(), property.group(), isSensitiveProperty(f));

        boolean isValidate = f.isAnnotationPresent(Validate.class);
        // String fields bypass the parsers, so validation sees the extracted string itself.
        if(f.getType().equals(String.class))
        {
            if(isValidate)
            {
                validator.validate(strValue, f);
            }
            f.set(obj, strValue);
        }
        else {
            final TypeParser typeParser = getParser(f);
            if(typeParser == null) {
                throw new IllegalStateException(String.format("Parser for type '%s' not found", f.getType().getName()));
            }
            // The parser receives the field's current value, all sources, the target type, the
            // chosen key and the string.
            final Object val = typeParser.parse(f.get(obj), propertySources, f.getType(), key, strValue);
            if(isValidate)
            {
                validator.validate(val, f);
            }
            f.set(obj, val);
        }
    }



    private void fillArray(Object obj, Field f) throws Exception
    {
        f.setAccessible(true);
        final PropertyArray prop = f.getAnnotation(PropertyArray.class);

        final String[] keys = prop.value();
        if(keys.length < 1)
        {
            throw new IllegalArgumentException("PluginProperty should contains at least one key");
        }

        final String key = getPrimaryExistedKey(keys);

        if(key == null)
        {
            logger.debug("Value for keys [{}] not found. Use defualt value", StringUtils.join(keys));
            return;
        }

        logger.debug("Parse array for key '{}'", key);

        // Only fields declared exactly as List or ArrayList are accepted; other types such as
        // Collection or LinkedList are rejected below.
        if(f.getType().equals(List.class) || f.getType().equals(ArrayList.class)) {

            List<?> val;
            if (f.getGenericType() instanceof ParameterizedType) {

                // The element type must be a plain class, because a wildcard or nested generic
                // argument fails this cast, and fillFields records the resulting exception.
                final Class<?> typeOfGeneric = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                List<String> strValues = getStringArray(key, prop.separator(), isSensitiveProperty(f));


                if (typeOfGeneric.equals(String.class)) {
                    val = strValues;
                }
                else {
                    final TypeParser typeParser = getParser(f, typeOfGeneric);
                    if(typeParser == null) {
                        throw new IllegalStateException(String.format("Parser for type '%s' not found", f.getType().getName()));
                    }

                    List<Object> parsedValues = new ArrayList<>();
                    for (String strVal : strValues) {
                        // Every element is parsed separately under the same key, and the current
                        // list value is passed as each element's existing value.
                        Object tmp = typeParser.parse(f.get(obj), propertySources, typeOfGeneric, key, strVal);
                        parsedValues.add(tmp);
                    }

                    val = new ArrayList<Object>(parsedValues);
                }
                f.set(obj, val);
            }
            else {
                // A raw List has no element type to parse into, so it gets the split strings.
                logger.warn("List '{}' not parameterized. Parse values as strings", key);
                val = getStringArray(key, prop.separator(), isSensitiveProperty(f));
                f.set(obj, val);
            }
            
            // Values of @Encrypted fields are masked before logging.
            if(!isSensitiveProperty(f)) {
            	logger.debug("Setting '{}' => [{}]", key, StringUtils.join(val));
            }
            else {
            	logger.debug("Setting '{}' => [{}]", key, StringUtils.hideString(StringUtils.join(val)));
            }

        }
        else
        {
            throw new IllegalStateException(
                    String.format("PropertyArray annotation not suitable for class '%s'. Use List or ArrayList",
                            f.getType().getSimpleName())
            );
        }
    }



    /**
     * Creates the nested object through its declared type's no-arg constructor only when the field
     * is null. An existing instance is kept and filled in place, so values already set by its
     * constructor act as defaults.
     */
    private void fillObject(Object obj, Field f) throws Exception
    {
        logger.debug("Parse fields of inner object {}", f.getName());

        f.setAccessible(true);

        if(f.get(obj) == null) {
            f.set(obj, f.getType().newInstance());
        }

        Object innObject = f.get(obj);
        fillFields(innObject);
    }

    /**
     * A missing or blank value yields an immutable empty list. Otherwise the string is split on
     * the separator, and each piece is trimmed and quote-stripped by StringUtils before being
     * returned in a mutable ArrayList.
     */
    private List<String> getStringArray(String key, String separator, boolean isSensitive)
    {
        String str = parseString(key, isSensitive);
        if(StringUtils.isNullOrWhitespace(str))
        {
            return Collections.emptyList();
        }
        String[] strArray = StringUtils.split(str, separator, true);
        strArray = StringUtils.trim(strArray);
        strArray = StringUtils.stripQuotes(strArray);
        return new ArrayList<>(Arrays.asList(strArray));
    }


    /**
     * The first source that has the key supplies the value, and the result is null when no source
     * has it.
     */
    private String parseString(String key, boolean isSensitive)
    {
    	String res;
        for(PropertySource propertySource : propertySources)
        {
            if (propertySource.hasProperty(key))
            {
                res = propertySource.getProperty(key);
                
                if(!isSensitive) {
                	logger.debug("Key '{}' was found in source '{}' => '{}'", key, propertySource.getSourceName(), res);
                }
                else {
                	logger.debug("Key '{}' was found in source '{}' => '{}'", key, propertySource.getSourceName(), StringUtils.hideString(res));
                }
                
                return res;
            }
        }
        return null;
    }

    /**
     * When partRegex is non-blank the whole value must match, because matches() is used rather
     * than find(). With partRegex "(?<value>\\d+)ms" and the default group "value", "250ms" yields
     * "250", while "250s" throws. A named group absent from the pattern makes Matcher.group throw
     * IllegalArgumentException.
     */
    private String parseString(String key, String partRegex, String groupName, boolean isSensitive)
    {
        String val = parseString(key, isSensitive);

        if(val != null && !StringUtils.isNullOrWhitespace(partRegex))
        {

            Pattern pattern = Pattern.compile(partRegex);
            Matcher matcher = pattern.matcher(val);

            if(matcher.matches())
            {
                if(!StringUtils.isNullOrWhitespace(groupName))
                {
                    String groupVal = matcher.group(groupName);
                    logger.debug("Get group '{}' from field '{}' => '{}'", groupName, key, groupVal);
                    return groupVal;
                }
                else {
                    logger.debug("Regex group name for field '{}' not provided. Return value as is.");
                    return val;
                }
            }
            else {
                throw new IllegalArgumentException(
                        String.format("Value of param '%s' not matches to regex '%s'", key, partRegex)
                );
            }
        }
        else
        {
            return val;
        }
    }

    /**
     * Sources form the outer loop, so any alias in a higher-priority source beats every alias in a
     * lower one. For keys {"a","b"}, where the first source has only "b" and the second has "a",
     * the result is "b".
     */
    private String getPrimaryExistedKey(String[] keys)
    {
        for(PropertySource propertySource : propertySources) {
            for (String key : keys) {
                if (propertySource.hasProperty(key))
                    return key;
            }
        }
        return null;
    }
    
    private boolean isSensitiveProperty(Field field) {
    	return field.getAnnotation(Encrypted.class) != null;
    }
}
