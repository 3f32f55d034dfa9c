/*
 * Builds, through a fluent API, the JSON config of one integration function: its method, package,
 * names, return types, arguments and connection flag. The constructor also sets "isDynamic" and an
 * "operator" number taken from CFIntegTaskConfigProvider's shared counter. ArgumentBuilder builds
 * each argument's JSON, and addArgument and addArguments append them in call order. build checks
 * that the method, names and return types are set, then writes every field into the config.
 */
package com.calvodex.deluge.integration;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CFIntegTaskCustomBuilder
{
    public static final String PARENT_URL = "parentURL";
    public static final String ENTITY_ID =  "entityID";
    public static final String INPUT_DATA = "inputData";
    public static final String PORTAL_ID = "portalID";
    public static final String CONNECTION_LINK_NAME = "connectionLinkName";
    private static final Logger LOGGER = Logger.getLogger(CFIntegTaskCustomBuilder.class.getName());
    /**
     * Created once per builder; build writes into and returns this same object, so calling build
     * again updates the JSON already returned.
     */
    private final JSONObject config;
    private final JSONArray args;
    private final JSONArray names;
    private final JSONArray returnTypes;
    private String method;
    private String packageName;
    private boolean connectionFlagSet = false;
    private boolean isConnection;

    private CFIntegTaskCustomBuilder()
    {
        this.config = new JSONObject();
        this.args = new JSONArray();
        this.names = new JSONArray();
        this.returnTypes = new JSONArray();
        this.config.put("isDynamic", "true");
        // The pre-increment unboxes the shared Integer, so the counter must already be set by
        // loadIntegrationFunctionMeta. While it is null this throws NullPointerException; after
        // the reset to 1000, the first builder gets 1001.
        this.config.put("operator", ++CFIntegTaskConfigProvider.integFuncNumber);
    }

    public static CFIntegTaskCustomBuilder newBuilder()
    {
        return new CFIntegTaskCustomBuilder();
    }

    public CFIntegTaskCustomBuilder withMethod(String method)
    {
        validateNotEmpty(method);
        this.method = method;
        return this;
    }

    public CFIntegTaskCustomBuilder withPackage(String packageName)
    {
        // Adds the "sdp" prefix: "requests" becomes "sdp.requests", while null or "" becomes just
        // "sdp".
        packageName = packageName != null && !packageName.isEmpty() ? "sdp." + packageName : "sdp";
        this.packageName = packageName;
        return this;
    }

    public CFIntegTaskCustomBuilder withName(String displayName)
    {
        validateNotEmpty(displayName);
        // Names accumulate, so calling this more than once gives one function several names.
        this.names.put(displayName);
        return this;
    }

    public CFIntegTaskCustomBuilder withNames(List<String> displayNames)
    {
        validateNotEmpty(displayNames);
        for (String name : displayNames)
        {
            this.withName(name);
        }
        return this;
    }

    public CFIntegTaskCustomBuilder withReturnType(ArgumentDataType type)
    {
        validateNotEmpty(type);
        // Stores the enum constant's name, so MAP is written as the string "MAP".
        this.returnTypes.put(type.name());
        return this;
    }

    public CFIntegTaskCustomBuilder withReturnTypes(List<ArgumentDataType> types)
    {
        validateNotEmpty(types);
        for (ArgumentDataType type : types)
        {
            this.withReturnType(type);
        }
        return this;
    }

    public CFIntegTaskCustomBuilder addArgument(String name, List<ArgumentDataType> types, boolean isMandatory, boolean isConnection)
    {
        validateNotEmpty(name);
        validateNotEmpty(types);
        ArgumentBuilder arg = new ArgumentBuilder(name)
                .withTypes(types)
                .isMandatory(isMandatory)
                .isConnection(isConnection);
        this.args.put(arg.build());
        return this;
    }

    public CFIntegTaskCustomBuilder addArguments(List<ArgumentBuilder> argumentBuilders)
    {
        // Rejects a null or empty list; an entry whose types were never set keeps an empty argType
        // array.
        validateNotEmpty(argumentBuilders);
        for (ArgumentBuilder argumentBuilder : argumentBuilders)
        {
            this.args.put(argumentBuilder.build());
        }
        return this;
    }
    public CFIntegTaskCustomBuilder isConnection(boolean isConnection)
    {
        this.isConnection = isConnection;
        this.connectionFlagSet = true;
        return this;
    }

    /**
     * Throws IllegalArgumentException when the method, names or return types are missing. The
     * argument list may be empty, and a package never set is null, which org.json's put drops as a
     * key.
     */
    public JSONObject build()
    {
        validateNotEmpty(method);
        validateNotEmpty(names);
        validateNotEmpty(returnTypes);

        this.config.put("method", method);
        this.config.put("package", packageName);
        this.config.put("names", names);
        this.config.put("returnTypes", returnTypes);
        this.config.put("args", args);
        this.config.put("isConnection", isConnection);

        return this.config;
    }

    /**
     * Rejects null, and also empty Strings, JSONArrays and Lists; any other non-null value, such
     * as an enum constant, passes.
     */
    private void validateNotEmpty(Object value)
    {
        if (value == null
                || (value instanceof String && ((String) value).isEmpty())
                || (value instanceof JSONArray && ((JSONArray) value).isEmpty())
                || (value instanceof List && ((List<?>) value).isEmpty()))
        {
            LOGGER.log(Level.SEVERE,"Argument value provided for integration function is invalid => {0}",value);
            throw new IllegalArgumentException(" Argument value provided for integration function is invalid");
        }
    }


    public enum ArgumentDataType {
        BIGINT, LIST, MAP, STRING, BOOLEAN
    }

    public static class ArgumentBuilder
    {
        private final JSONObject arg;

        /**
         * The argType array starts empty until withTypes is called; isMandatory and isConnection
         * are absent unless set.
         */
        public ArgumentBuilder(String name)
        {
            this.arg = new JSONObject();
            this.arg.put("name", name);
            this.arg.put("argType", new JSONArray());
        }

        /**
         * Replaces any earlier types rather than adding to them.
         */
        public ArgumentBuilder withTypes(List<ArgumentDataType> types)
        {
            JSONArray typeArr = new JSONArray();
            for (ArgumentDataType type : types)
            {
                typeArr.put(type.name());
            }
            this.arg.put("argType", typeArr);
            return this;
        }

        public ArgumentBuilder isMandatory(boolean flag)
        {
            this.arg.put("isMandatory", flag);
            return this;
        }

        public ArgumentBuilder isConnection(boolean flag)
        {
            this.arg.put("isConnection", flag);
            return this;
        }

        public JSONObject build()
        {
            return this.arg;
        }
    }
}
