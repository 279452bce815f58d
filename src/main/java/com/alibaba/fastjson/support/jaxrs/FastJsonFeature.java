/*
 * Registers FastJsonProvider when Jersey's jsonFeature setting for the current runtime names this
 * feature or is unset, then records that choice in the configuration.
 */
package com.alibaba.fastjson.support.jaxrs;

import java.util.Map;

import javax.ws.rs.RuntimeType;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.glassfish.jersey.CommonProperties;
import org.glassfish.jersey.internal.util.PropertiesHelper;

/**
 * JAX-RS feature that registers FastJsonProvider as the JSON reader and writer.
 */
public class FastJsonFeature implements Feature {
    /**
     * Evaluates to "FastJsonFeature" and serves as the default, the comparison target and the
     * value recorded.
     */
    private static final String JSON_FEATURE = FastJsonFeature.class.getSimpleName();

    @Override
    public boolean configure(FeatureContext featureContext) {
        Configuration configuration = featureContext.getConfiguration();
        Map properties = configuration.getProperties();
        RuntimeType runtimeType = configuration.getRuntimeType();
        // An unset property falls back to this name and matches. The comparison ignores case, so
        // "fastjsonfeature" also passes, while any other name returns false without registering
        // anything.
        if (!JSON_FEATURE.equalsIgnoreCase((String) CommonProperties.getValue(properties, runtimeType, "jersey.config.jsonFeature", JSON_FEATURE, String.class))) {
            return false;
        }
        // Stores the name under the runtime-specific property key so later readers of the
        // configuration see this feature as selected.
        featureContext.property(PropertiesHelper.getPropertyNameForRuntime("jersey.config.jsonFeature", configuration.getRuntimeType()), JSON_FEATURE);
        // Registers FastJsonProvider only once, for the reader and writer contracts only.
        if (!configuration.isRegistered(FastJsonProvider.class)) {
            featureContext.register(FastJsonProvider.class, MessageBodyReader.class, MessageBodyWriter.class);
        }
        return true;
    }
}
