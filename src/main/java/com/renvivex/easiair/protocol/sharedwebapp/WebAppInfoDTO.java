/*
 * Describes one shared web app: its identity, display text, icon, launch details, version and
 * registration time. A nested capabilities object says which platforms, receiver version and
 * custom features the app supports. The display name and description come both as plain text and
 * as separate key fields. Both classes implement Serializable and are plain holders filled through
 * setters, and each has a toString that gives a one-line dump.
 */
package com.renvivex.easiair.protocol.sharedwebapp;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

public class WebAppInfoDTO implements Serializable {
    private String appId;
    private String packageName;
    private String appName;
    private String icon;
    private String description;
    private AppCapabilitiesDTO capabilities;
    private String launchType;
    private String entryUrl;
    /**
     * A raw long with no unit or conversion applied here; zero until set.
     */
    private long registerTime;
    private String version;
    /**
     * These two key fields sit beside appName and description but are left out of toString.
     */
    private String appNameKey;
    private String descriptionKey;

    public WebAppInfoDTO() {
    }

    public String getAppId() {
        return this.appId;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getAppNameKey() {
        return this.appNameKey;
    }

    public WebAppInfoDTO.AppCapabilitiesDTO getCapabilities() {
        return this.capabilities;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDescriptionKey() {
        return this.descriptionKey;
    }

    public String getEntryUrl() {
        return this.entryUrl;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getLaunchType() {
        return this.launchType;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public long getRegisterTime() {
        return this.registerTime;
    }

    public String getVersion() {
        return this.version;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppNameKey(String appNameKey) {
        this.appNameKey = appNameKey;
    }

    /**
     * Stores the capabilities object by reference, so changes made to it later show through this
     * object.
     */
    public void setCapabilities(WebAppInfoDTO.AppCapabilitiesDTO capabilities) {
        this.capabilities = capabilities;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionKey(String descriptionKey) {
        this.descriptionKey = descriptionKey;
    }

    public void setEntryUrl(String entryUrl) {
        this.entryUrl = entryUrl;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLaunchType(String launchType) {
        this.launchType = launchType;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setRegisterTime(long registerTime) {
        this.registerTime = registerTime;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @NonNull
    public String toString() {
        // The nested capabilities print through their own toString, or as null; appNameKey and
        // descriptionKey are not included.
        return "WebAppInfoDTO{appId='" + this.appId + '\'' + ", packageName='" + this.packageName + '\'' + ", appName='" + this.appName + '\'' + ", icon='" + this.icon + '\'' + ", description='" + this.description + '\'' + ", capabilities=" + this.capabilities + ", launchType='" + this.launchType + '\'' + ", entryUrl='" + this.entryUrl + '\'' + ", registerTime=" + this.registerTime + ", version='" + this.version + '\'' + '}';
    }

    /**
     * Being a static nested type, it serializes without an enclosing instance; Java serialization
     * of either class succeeds only if customFeatures and every value in it are serializable too.
     */
    public static class AppCapabilitiesDTO implements Serializable {
        private boolean supportMultiClient;
        /**
         * Kept by reference as given; may be null.
         */
        private String[] supportedPlatforms;
        private String minReceiverVersion;
        /**
         * Values are typed Object, so readers must cast each entry themselves.
         */
        private Map<String, Object> customFeatures;

        public AppCapabilitiesDTO() {
        }

        public Map<String, Object> getCustomFeatures() {
            return this.customFeatures;
        }

        public String getMinReceiverVersion() {
            return this.minReceiverVersion;
        }

        public String[] getSupportedPlatforms() {
            return this.supportedPlatforms;
        }

        public boolean isSupportMultiClient() {
            return this.supportMultiClient;
        }

        public void setCustomFeatures(Map<String, Object> customFeatures) {
            this.customFeatures = customFeatures;
        }

        public void setMinReceiverVersion(String minReceiverVersion) {
            this.minReceiverVersion = minReceiverVersion;
        }

        public void setSupportMultiClient(boolean supportMultiClient) {
            this.supportMultiClient = supportMultiClient;
        }

        public void setSupportedPlatforms(String[] supportedPlatforms) {
            this.supportedPlatforms = supportedPlatforms;
        }

        @NonNull
        public String toString() {
            // Arrays.toString prints the platform array element by element, or null when it is
            // unset; the map uses its own toString.
            return "AppCapabilitiesDTO{supportMultiClient=" + this.supportMultiClient + ", supportedPlatforms=" + Arrays.toString(this.supportedPlatforms) + ", minReceiverVersion='" + this.minReceiverVersion + '\'' + ", customFeatures=" + this.customFeatures + '}';
        }
    }
}
