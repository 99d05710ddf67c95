package com.pelvirex.collector.plugin.settings.validation;

import com.pelvirex.collector.plugin.settings.CommandType;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.PropertyObject;
import com.pelvirex.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleSettingsValidator {
    
    public static final Logger logger = LoggerFactory.getLogger(SimpleSettingsValidator.class);
    
    private PluginSettings settings;
    private List<String> errors = new ArrayList<String>();
    
    public SimpleSettingsValidator() {}
    
    private SimpleSettingsValidator(PluginSettings settings) {
        this.settings = settings;
        
    }
    
    public List<String> getErrors() {
        return errors;
    }
    
    public static void validate(PluginSettings settings) throws Exception {
        
        SimpleSettingsValidator validator = new SimpleSettingsValidator(settings);
        
        Stack<Class<? extends PluginSettings>> classStack = new Stack<Class<? extends PluginSettings>>();
        
        // For a class Child extending Base, where both are PluginSettings types, Base's fields are
        // checked before Child's.
        Class currentClass = settings.getClass();
        while (PluginSettings.class.isAssignableFrom(currentClass)) {
            classStack.push(currentClass);
            currentClass = currentClass.getSuperclass();
        }
        
        while (!classStack.empty()) {
            currentClass = classStack.pop();
            validator.validateFields(settings, currentClass);
        }
        
    }
    
    private void validateFields(Object obj, Class objClass) throws IllegalArgumentException, IllegalAccessException, InstantiationException,
            ValidationException {
        // getDeclaredFields returns only this class's own fields, which is why validate walks the
        // hierarchy; setAccessible lets private fields be read and written.
        Field[] fields = objClass.getDeclaredFields();
        for (Field f : fields) {
            f.setAccessible(true);
            if (f.isAnnotationPresent(Validate.class)) {
                Object value = f.get(obj);
                validateField(value, f);
                // Recursion into a PropertyObject field happens only when the field also carries
                // Validate.
                validatePropertyObject(obj, f);
            }
        }
    }
    
    private void validatePropertyObject(Object obj, Field f) throws IllegalAccessException, ValidationException, InstantiationException {
        if (f.isAnnotationPresent(PropertyObject.class)) {
            // A null nested object is replaced by a new instance from its no-argument constructor,
            // so validation changes the settings; the recursion covers only the nested object's
            // own declared fields, not those of its superclasses.
            if (f.get(obj) == null) f.set(obj, f.getType().newInstance());
            Object innObject = f.get(obj);
            validateFields(innObject, innObject.getClass());
        }
    }
    
    /**
     * Checks one value against its field's annotation without recursing into PropertyObject
     * fields.
     */
    public void validate(Object value, Field f) throws ValidationException, InstantiationException, IllegalAccessException {
        validateField(value, f);
    }
    
    @SuppressWarnings("unchecked")
    private void validateField(Object value, Field f) throws ValidationException, InstantiationException, IllegalAccessException {
        Validate validate = f.getAnnotation(Validate.class);
        logger.debug("Validate field: '{}' => '{}'", f.getName(), value);
        // An empty requiredOnlyFor means the field is always checked; otherwise, when
        // settings.getCommand() returns a command not in the list, every check is skipped,
        // including the regex and the range.
        if (validate.requiredOnlyFor().length > 0) {
            Set<CommandType> requiredForCommands = new HashSet<CommandType>(Arrays.asList(validate.requiredOnlyFor()));
            if (!requiredForCommands.contains(settings.getCommand())) {
                return;
            }
        }
        
        // A null that passes because notNull is false still goes on to the regex test, as the text
        // "null".
        checkForNullValues(value, f);
        
        checkAsObject(value, f);
    }
    
    private void checkAsObject(Object value, Field f) throws ValidationException {
        Validate validate = f.getAnnotation(Validate.class);
        // List and ArrayList fields get no regex or range checks.
        if (f.getType().equals(List.class)
                || f.getType().equals(ArrayList.class)) {
        } else {
            try {
                // The regex applies to every type that is not a list, via String.valueOf, so an
                // Integer 42 is tested as "42"; the range test runs only for non-null int or
                // Integer fields.
                validateAsString(value, validate);
                if (f.getType().equals(String.class)) return;
                if (value != null && (f.getType().equals(int.class) || f.getType().equals(Integer.class))) {
                    validateAsInt(value, validate);
                    return;
                }
            } catch (Exception e) {
                // The message gains the field name, e.g. "Invalid value in field 'port'. Value
                // '70000' is out of range...".
                throw new ValidationException(String.format("Invalid value in field '%s'. %s", f.getName(), e.getMessage()));
            }
        }
    }
    
    private void checkForNullValues(Object value, Field f) throws ValidationException {
        Validate validate = f.getAnnotation(Validate.class);
        if (value == null) {
            // For a null enum field, the reflective call to values() lists the allowed constants
            // so the message can name them, with a ", " after each constant except the last.
            if (f.getType().isEnum() && validate.notNull()) {
                Object[] objects = null;
                try {
                    Method method = f.getType().getMethod("values", new Class[0]);
                    objects = (Object[]) method.invoke(null, new Object[0]);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                String values = "";
                if (objects != null) for (Object o : objects) {
                    values += o.toString();
                    if (!o.equals(objects[objects.length - 1])) values += ", ";
                    
                }
                throw new ValidationException(String.format("Value of field '%s' should set to one of the values: {%s}", f.getName(), values));
            } else if (validate.notNull()) {
                throw new ValidationException(String.format("Value of field '%s' cannot be NULL", f.getName()));
            }
            return;
        }
    }
    
    private static void validateAsString(Object val, Validate validate) throws ValidationException {
        // A blank regex disables the check; String.matches requires the whole text to match, not
        // just a part of it.
        if (StringUtils.isNullOrWhitespace(validate.regex())) {
            return;
        }
        String strVal = String.valueOf(val);
        if (!strVal.matches(validate.regex())) {
            String errorMsg = String.format("Value '%s' does not match regex '%s'", strVal, validate.regex());
            throw new ValidationException(errorMsg);
        }
    }
    
    private static void validateAsInt(Object val, Validate validate) throws ValidationException {
        Integer intVal = (Integer) val;
        // Both bounds are inclusive, and the defaults of Integer.MIN_VALUE and MAX_VALUE accept
        // any int.
        if (intVal < validate.min() || intVal > validate.max()) {
            String errorMsg = String.format("Value '%s' is out of range. Value should be between '%s' and '%s'", intVal, validate.min(),
                    validate.max());
            throw new ValidationException(errorMsg);
        }
    }
    
}
