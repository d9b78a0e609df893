/*
 * Fills model objects from org.json by reflection. importFromJson walks the public instance
 * fields, and readValue converts each JSON value to the field's type, recursing into nested nodes
 * and lists. newNode builds the nested nodes. Every node built this way receives the same class
 * the root was given, and that class replaces any abstract field type.
 */
package com.kakao.adfit.common.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Base of the json models. Public, non-static fields are filled by key = field name; nested nodes
 * are built with the class given to the root, which also stands for the abstract {@link Ad}.
 */
public abstract class Node {

    private final Class<?> nodeClass;

    public Node(Class<?> type) {
        this.nodeClass = type;
    }

    public void importFromJson(JSONObject json) throws JSONException {
        for (Field field : getClass().getFields()) {
            String name = field.getName();
            // Static fields, and keys that are absent or JSON null, are skipped, so those fields
            // keep their current values.
            if (Modifier.isStatic(field.getModifiers()) || !json.has(name) || json.isNull(name)) {
                continue;
            }
            Object value = readValue(field.getType(), field.getGenericType(), json.get(name));
            try {
                field.set(this, value);
            } catch (IllegalAccessException e) {
                throw new JSONException(name + ": " + e);
            }
        }
    }

    /**
     * Numbers and strings convert both ways: "320" fills an int as 320, 2.9 fills it as 2, and 320
     * fills a String as "320". A boolean read from text is true only for "true", in any letter
     * case.
     */
    private Object readValue(Class<?> type, Type genericType, Object value) throws JSONException {
        if (type == String.class) {
            return value.toString();
        } else if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
        } else if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        } else if (Node.class.isAssignableFrom(type)) {
            Node node = newNode(type);
            node.importFromJson((JSONObject) value);
            return node;
        } else if (type == ArrayList.class && genericType instanceof ParameterizedType) {
            // Only ArrayList fields whose item type is a plain class are read. Each item goes back
            // through readValue, so lists of nodes work too.
            Type itemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            Class<?> itemClass = (Class<?>) itemType;
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(readValue(itemClass, itemClass, array.get(i)));
            }
            return list;
        }
        throw new JSONException("unsupported field type " + type.getName());
    }

    private Node newNode(Class<?> type) throws JSONException {
        // The class built needs a constructor taking a Class; that constructor may be private,
        // since it is made accessible.
        Class<?> concrete = Modifier.isAbstract(type.getModifiers()) ? nodeClass : type;
        try {
            Constructor<?> constructor = concrete.getDeclaredConstructor(Class.class);
            constructor.setAccessible(true);
            return (Node) constructor.newInstance(nodeClass);
        } catch (Exception e) {
            throw new JSONException("cannot create " + concrete.getName() + ": " + e);
        }
    }
}
