package com.netease.yunxin.base.reflect;

import com.netease.nrtc.base.Preconditions;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ReflectUtil {

    /**
     * get public static fields from class
     * @param clz class type
     * @return all the public static fields
     */
    public static List<Field> getClassStaticField(Class clz) {
        // getFields returns public fields only, including inherited ones.
        Field[] fields = clz.getFields();
        List<Field> fieldItems = new ArrayList<>();
        for (Field field : fields) {
            if ((field.getModifiers() & Modifier.STATIC) != 0) {
                fieldItems.add(field);
            }
        }
        return fieldItems;
    }

    /**
     * get an annotation of a field
     * @param field the field to get annotation
     * @param clz the annotation class
     * @return the annotation of the field, or null if not present
     */
    public static <A extends Annotation> A getFieldAnnotationsByType(Field field, Class<A> clz) {
        Preconditions.checkNotNull(field);
        Preconditions.checkNotNull(clz);
        return field.getAnnotation(clz);
    }

    public static List<Object> getClassStaticFieldValue(Class clz) {
        Field[] fields = clz.getFields();
        List<Object> fieldValues = new ArrayList<>();
        for (Field field : fields) {
            // Static is matched through the modifier text. getClassStaticField tests the STATIC
            // bit instead, and both select the same fields.
            if (Modifier.toString(field.getModifiers()).contains("static")) {
                try {
                    // A null receiver is allowed because the field is static. Reading it may
                    // trigger initialization of the class.
                    fieldValues.add(field.get(null));
                } catch (IllegalAccessException e) {
                    // An unreadable field is skipped, so the list can be shorter than the number
                    // of static fields and loses index alignment with them.
                    e.printStackTrace();
                }
            }
        }
        return fieldValues;
    }
}
