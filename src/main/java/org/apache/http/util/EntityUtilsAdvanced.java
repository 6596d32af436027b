package org.apache.http.util;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * Entity helpers used by the communication classes.
 */
public class EntityUtilsAdvanced {
    /**
     * Reads the rest of the entity's content and closes it, so its connection can be released; see
     * {@link EntityUtils#consume(HttpEntity)}.
     */
    public static void consume(HttpEntity entity) throws IOException {
        EntityUtils.consume(entity);
    }
}
