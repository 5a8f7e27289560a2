package cn.com.beldelix.data.utils;

import java.lang.reflect.Field;

/**
 * Reads and writes a model's own declared fields, private or not, for DataManager's model jobs.
 */
public class ReflectionUtil {

	public static Object getValue(Object obj,String fieldName) throws Exception{
		// Only the class's own fields; an inherited one throws NoSuchFieldException.
		Field field = obj.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(obj);
	}

	/**
	 * Sets the field from a column's text converted to the field's type. A name with no such
	 * field, such as the provider's "_id" and "datetime", is skipped.
	 */
	public static void setValue(Object obj,String fieldName,String text) throws Exception{
		Field field;
		try {
			// Inherited fields are not found here either, so they are skipped too.
			field = obj.getClass().getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			return;
		}
		field.setAccessible(true);
		Class<?> type = field.getType();
		Object value;
		if(type == String.class){
			value = text;
		}else if(type == int.class || type == Integer.class){
			// Text that does not parse throws, as "1.5" would for an int field.
			value = Integer.valueOf(text);
		}else if(type == long.class || type == Long.class){
			value = Long.valueOf(text);
		}else if(type == boolean.class || type == Boolean.class){
			// Any text but "true", in any case, gives false.
			value = Boolean.valueOf(text);
		}else if(type == double.class || type == Double.class){
			value = Double.valueOf(text);
		}else if(type == float.class || type == Float.class){
			value = Float.valueOf(text);
		}else if(type == short.class || type == Short.class){
			value = Short.valueOf(text);
		}else if(type == byte.class || type == Byte.class){
			value = Byte.valueOf(text);
		}else if(type == char.class || type == Character.class){
			// Keeps only the first character; empty text throws.
			value = text.charAt(0);
		}else{
			// Other field types keep their current value.
			return;
		}
		field.set(obj, value);
	}
}
