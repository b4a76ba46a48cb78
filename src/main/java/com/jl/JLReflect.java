package com.jl;

import java.lang.annotation.Annotation;

public class JLReflect {

    public static class ClassReflect {

        /**
         * 根据注解类型获取类上的注解
         *
         * @param clazz          类
         * @param annotationType 注解类型
         * @return Annotation, 类上的该注解，没有时为null
         */
        public static Annotation getAnnotate(Class<?> clazz, Class<? extends Annotation> annotationType) {
            // Class.getAnnotation also finds annotations inherited through @Inherited; it gives
            // null when neither is present.
            return clazz.getAnnotation(annotationType);
        }
    }
}
