/*
 * Binds XML tags that Jackson has no property for onto instances of subclass-registered classes,
 * using the tag's last number as an instance index. The subclass supplies pairs of a class and a
 * map from index to instance. The constructor merges every class's JacksonXmlProperty local names
 * into one lookup. The any-setter passes each unknown tag to every pair. A field whose name
 * matches the tag's base selects or creates the instance at that index and gets the value by
 * reflection. Nested map values recurse into further registered classes. The pairs' maps are
 * filled in place and hold the result.
 */
package com.zendavel.qdk.qtshttp.system.jackson_parser_xml;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.lanmetro.debugtools.DebugLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbsHandleVariableXmlTag{
    /**
     * Local name to Java field name, merged over all registered classes; a local name repeated in
     * a later class overwrites the earlier entry.
     */
    private final LinkedHashMap<String, String> annotationToFieldMap;
    /**
     * Each element is cast to a Pair of a class and a LinkedHashMap<Integer, Object>. The map
     * collects instances keyed by tag index, or by a hash of tag and index for nested values.
     */
    private List<Object> xmlTagDataList = new ArrayList<>();

    public AbsHandleVariableXmlTag() {
        annotationToFieldMap = new LinkedHashMap<>();
        // Runs inside this constructor, before a subclass's own field initializers, so the
        // returned list cannot rely on subclass instance fields.
        xmlTagDataList = getXmlTagClassList();
        if (xmlTagDataList != null){
            for (Object dataObj: xmlTagDataList){
                Pair<Class<?>, ?> data = (Pair<Class<?>, ?>) dataObj;
                LinkedHashMap<String, String> curMap = getAnnotationToFieldMap(data.first);
                annotationToFieldMap.putAll(curMap);
            }
        }
    }

    protected abstract List<Object> getXmlTagClassList();

    /**
     * Jackson calls this for each property it cannot bind. An exception from one pair ends the
     * loop, so later pairs never see that tag, and nothing is logged.
     */
    @JsonAnySetter
    public <T> void handleJsonParseErrors(String xmlTag, T xmlTagValue) {
        try {
            if (xmlTagDataList != null) {
                for (Object dataObj: xmlTagDataList) {
                    Pair<Class<?>, ?> data = (Pair<Class<?>, ?>) dataObj;
                    assignXmlTagValueToField(xmlTag, xmlTagValue, data);
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Matches the tag against each declared field of this pair's class, by local name when
     * annotated and by Java name otherwise. For example, tag "user3" matches a field annotated
     * "user", and its value goes to the instance at key 3 of this class's map.
     */
    private <T> void assignXmlTagValueToField(String xmlTag, T xmlTagValue, Object dataObj) throws IllegalAccessException, InstantiationException, NoSuchFieldException {
        Pair<Class<?>, ?> data = (Pair<Class<?>, ?>) dataObj;
        Class<?> varClass = data.first;
        Field[] fields = varClass.getDeclaredFields();
        for (Field field: fields){
            boolean isExistAnnotation;
            String annotationName = "";
            String curFieldName = "";
            try {
                JacksonXmlProperty curXmlProperty = field.getAnnotation(JacksonXmlProperty.class);
                if (curXmlProperty != null) {
                    curFieldName = curXmlProperty.localName();
                    annotationName = curXmlProperty.localName();
                    isExistAnnotation = true;
                } else {
                    curFieldName = field.getName();
                    isExistAnnotation = false;
                }
            } catch (Exception e) {
                DebugLog.log(e);
                continue;
            }

            // A tag with no number gives null, which leaves the base empty and the index at 1.
            Pair<String, String> result = extractTag(xmlTag);
            String xmlTagBeforeNumber = "";
            int xmlTagNumber;
            if (result != null) {
                xmlTagBeforeNumber = result.first;
                xmlTagNumber = Integer.parseInt(result.second);
            } else {
                xmlTagNumber = 1;
            }

            if (xmlTagBeforeNumber == null) {
                continue;
            }

            if (xmlTagBeforeNumber.equals(curFieldName)){
                if (isExistAnnotation){
                    // Matching used the local name, but getDeclaredField needs the Java name, so
                    // the merged map translates it back.
                    curFieldName = annotationToFieldMap.get(annotationName);
                }

                // Passing varClass limits the search to this pair, so the instance lands in this
                // class's own map.
                Pair<LinkedHashMap<Integer, Object>, Class<?>> varResult = findFieldNameFromMatchedClass(varClass, curFieldName);
                LinkedHashMap<Integer, Object> varList = varResult.first;
                Class<?> foundVarClass = varResult.second;

                Object varNameObj;
                // The first tag with an index creates the instance through the no-arg constructor.
                // Later tags with that index fill the same object, so "name2" then "age2" end up
                // on one instance at key 2.
                if (varList.get(xmlTagNumber) == null) {
                    varNameObj = foundVarClass.newInstance();
                    varList.put(xmlTagNumber, varNameObj);
                } else {
                    varNameObj = varList.get(xmlTagNumber);
                }

                Field tempField = varNameObj.getClass().getDeclaredField(curFieldName);
                tempField.setAccessible(true);
                setFieldValue(tempField, varNameObj, xmlTagValue, xmlTag);
            }
        }
    }

    /**
     * Returns the map and class of the first pair whose class itself declares the field, limited
     * to curVarClass when that is not null. Returns null when none matches. Inherited fields are
     * not found.
     */
    private Pair<LinkedHashMap<Integer, Object>, Class<?>> findFieldNameFromMatchedClass(Class<?> curVarClass, String curFieldName) {
        for (Object dataObj :xmlTagDataList) {
            Pair<Class<?>, LinkedHashMap<Integer, Object>> data = (Pair<Class<?>, LinkedHashMap<Integer, Object>>) dataObj;
            try {
                Class<?> foundVarClass = data.first;
                if (curVarClass != null && curVarClass != foundVarClass) {
                    continue;
                }
                foundVarClass.getDeclaredField(curFieldName);
                return new Pair<>(data.second, foundVarClass);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /**
     * Only annotated fields get an entry, because unannotated fields are matched by their Java
     * name directly.
     */
    private LinkedHashMap<String, String> getAnnotationToFieldMap(Class<?> clazz) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();

        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            JacksonXmlProperty annotation = field.getAnnotation(JacksonXmlProperty.class);
            if (annotation != null) {
                map.put(annotation.localName(), field.getName());
            }
        }

        return map;
    }

    // Splits a tag into its text without the last number and that number.
    public Pair<String, String> extractTag(String xmlTag) {
        if (TextUtils.isEmpty(xmlTag)) {
            return null;
        }
        String text = "";
        String number = "";
        try {
            // Greedy ".*\D" makes the number the last run of digits, and it must follow a
            // non-digit: "a1b2" gives "a1b" and "2", "item12_x" gives "item_x" and "12", and "12"
            // alone does not match, so null is returned.
            Pattern pattern = Pattern.compile("(.*\\D)(\\d+)(\\D*)$");
            Matcher matcher = pattern.matcher(xmlTag);

            if (!matcher.matches()) {
                return null;
            }
            text = matcher.group(1) + matcher.group(3);
            number = matcher.group(2);
        } catch (Exception e) {
            DebugLog.log(e);
            DebugLog.log("240702 - xmlTag: " + xmlTag + ", Text: " + text + ", Number: " + number);
            return null;
        }
        return new Pair<>(text, number);
    }

    public void setFieldValue(Field field, Object instance, Object xmlTagValue, String xmlTag) throws IllegalAccessException {
        Class<?> fieldType = field.getType();
        // A boxed value never counts as compatible with a primitive field, so an Integer for an
        // int field goes through string conversion below.
        if (isCompatibleType(fieldType, xmlTagValue)) {
            field.set(instance, xmlTagValue);
        } else if (fieldType.isPrimitive()) {
            field.set(instance, convertToPrimitive(fieldType, xmlTagValue));
        } else if (xmlTagValue instanceof java.util.LinkedHashMap) {
            LinkedHashMap xmlTagValueMap = (java.util.LinkedHashMap)xmlTagValue;
            Set<String> xmlTagValueSet = xmlTagValueMap.keySet();
            for (String xmlTagTemp: xmlTagValueSet) {
                Pair<String, String> result = extractTag(xmlTagTemp);
                // A key without a number is treated as index 1.
                if (result == null) {
                    result = new Pair<>(xmlTagTemp, "1");
                }
                int index = Integer.parseInt(result.second);

                try {
                    Pair<LinkedHashMap<Integer, Object>, Class<?>> varCheckResult = findFieldNameFromMatchedClass(null, result.first);
                    if (varCheckResult != null) {
                        LinkedHashMap<Integer, Object> varList = varCheckResult.first;
                        Class<?> varClass = varCheckResult.second;

                        Object newInstance;
                        // Nested instances are keyed by the hash of the outer tag plus the inner
                        // index, so each outer tag has its own set. Outer "address2" with inner
                        // "city1" uses "address2_1".hashCode().
                        if (varList.get((xmlTag + "_" + index).hashCode()) == null) {
                            newInstance = varClass.newInstance();
                            varList.put((xmlTag + "_" + index).hashCode(), newInstance);
                            try {
                                // A field typed List, or a supertype of it, gets a one-element
                                // fixed-size list. Any other field takes the instance itself. This
                                // happens only when the instance is first created.
                                if (field.getType().isAssignableFrom(List.class)) {
                                    field.set(instance, Arrays.asList(newInstance));
                                } else {
                                    field.set(instance, newInstance);
                                }
                            } catch (Exception ignored) {
                                DebugLog.log(ignored);
                            }
                        } else {
                            newInstance = varList.get(((xmlTag + "_" + index).hashCode()));
                        }
                        if (newInstance != null) {
                            Field tempField = newInstance.getClass().getDeclaredField(result.first);
                            tempField.setAccessible(true);
                            // Recursion passes the same outer xmlTag, so deeper levels are keyed
                            // by that tag as well.
                            setFieldValue(tempField, newInstance, xmlTagValueMap.get(xmlTagTemp), xmlTag);
                        }
                    }
                } catch (Exception e) {}
            }
            DebugLog.log("field:" + field);
        } else {
            // The value is non-null here, because null went to the first or the primitive branch.
            DebugLog.log("Incompatible type: " + xmlTagValue.getClass().getName() +
                    " for field " + field.getName());
        }
    }

    private static boolean isCompatibleType(Class<?> clazz, Object obj) {
        if (obj == null) {
            // Null fits a reference field. For a primitive field it reaches convertToPrimitive as
            // the text "null".
            return !clazz.isPrimitive();
        }
        return clazz.isAssignableFrom(obj.getClass());
    }

    /**
     * Parses the value's string form, so "7" and Integer 7 both become int 7. A char field takes
     * the first character. Any other type throws IllegalArgumentException.
     */
    private static Object convertToPrimitive(Class<?> clazz, Object obj) {
        if (clazz == int.class) {
            return Integer.valueOf(String.valueOf(obj));
        } else if (clazz == boolean.class) {
            return Boolean.valueOf(String.valueOf(obj));
        } else if (clazz == long.class) {
            return Long.valueOf(String.valueOf(obj));
        } else if (clazz == double.class) {
            return Double.valueOf(String.valueOf(obj));
        } else if (clazz == float.class) {
            return Float.valueOf(String.valueOf(obj));
        } else if (clazz == char.class) {
            return String.valueOf(obj).charAt(0);
        } else if (clazz == byte.class) {
            return Byte.valueOf(String.valueOf(obj));
        } else if (clazz == short.class) {
            return Short.valueOf(String.valueOf(obj));
        } else {
            throw new IllegalArgumentException("Cannot convert " + obj.getClass().getName() +
                    " to " + clazz.getName());
        }
    }
}
