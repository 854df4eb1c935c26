/*
 * Declares a source of header name-value pairs, with a shared DEFAULT instance built once by
 * createDefault through the SimpleHttpHeaders builder.
 */
package app.data2;

import java.util.Collections;
import java.util.Map;

public interface HttpHeaders {

    Map<String, String> getHeaders();

    HttpHeaders DEFAULT = createDefault();

    static HttpHeaders createDefault() {
        new HttpHeaders() {
            @Override
            public Map<String, String> getHeaders() {
                return Collections.emptyMap();
            }
        };
        return new SimpleHttpHeaders.Builder().build();
    }
}
