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
 * JAX-RS feature that registers c as the JSON reader and writer.
 */
public class b_2 implements Feature {
    private static final String a = b_2.class.getSimpleName();

    @Override
    public boolean configure(FeatureContext featureContext) {
        Configuration configuration = featureContext.getConfiguration();
        Map properties = configuration.getProperties();
        RuntimeType runtimeType = configuration.getRuntimeType();
        String simpleName = a;
        // Applies only when jersey.config.jsonFeature for this runtime names this class, ignoring
        // case. When the property is unset, the default is this name, so the feature applies.
        if (!simpleName.equalsIgnoreCase((String) CommonProperties.getValue(properties, runtimeType, "jersey.config.jsonFeature", simpleName, String.class))) {
            return false;
        }
        featureContext.property(PropertiesHelper.getPropertyNameForRuntime("jersey.config.jsonFeature", configuration.getRuntimeType()), simpleName);
        // Registers c only once, for the reader and writer contracts only.
        if (!configuration.isRegistered(c.class)) {
            Class[] clsArr = {MessageBodyReader.class, MessageBodyWriter.class};
            featureContext.register(c.class, clsArr);
        }
        return true;
    }
}
