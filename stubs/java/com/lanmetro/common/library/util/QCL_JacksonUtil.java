// Stand-in for the maker's library class QCL_JacksonUtil (not available): written from its callers.
package com.lanmetro.common.library.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.kotlin.KotlinModule;

/**
 * One shared JSON ObjectMapper: unknown properties are ignored, unknown enum values take the enum's
 * @JsonEnumDefaultValue, and Kotlin classes are supported.
 */
public class QCL_JacksonUtil {
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper()
            .registerModule(new KotlinModule.Builder().build())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, true);

    public static ObjectMapper getJsonMapper() {
        return JSON_MAPPER;
    }
}
