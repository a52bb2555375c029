/*
 * Converts objects to and from JSON strings and files with one shared Jackson ObjectMapper. Every
 * checked Jackson or I/O error is wrapped in a RuntimeException that carries the cause.
 */
package live.document.generator.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

public class JsonUtil {

    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Reading ignores JSON properties the target class lacks, and writing omits null and empty
        // values such as empty strings and collections.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

    public static String toJson(Object value) {
        try {
            // Throws on a serialization failure instead of returning null, so callers always get a
            // string.
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Unexpected json error", e);
        }
    }

    public static <T> T readValue(String content, Class<T> valueType) {
        try {
            return objectMapper.readValue(content, valueType);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to parse json.", e);
        }
    }

    public static <T> T readValue(String content, TypeReference<T> valueTypeRef) {
        try {
            return objectMapper.readValue(content, valueTypeRef);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to parse json.", e);
        }
    }

    public static void writeValue(File resultFile, Object value) {
        // Missing parent folders are created first; a bare file name has no parent and is written
        // relative to the working directory.
        if (resultFile.getParentFile() != null && !resultFile.getParentFile().exists()) {
            resultFile.getParentFile().mkdirs();
        }
        try {
            objectMapper.writeValue(resultFile, value);
        } catch (IOException e) {
            throw new RuntimeException("Failed to save file:" + resultFile, e);
        }
    }

    public static <T> T readValue(File resultFile, Class<T> valueType) {
        try {
            return objectMapper.readValue(resultFile, valueType);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load json from file:" + resultFile, e);
        }
    }
}
