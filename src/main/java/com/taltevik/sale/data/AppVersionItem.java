package com.taltevik.sale.data;

import android.util.Log;

import org.json.JSONObject;

/**
 * The Class AppVersionItem.
 */
public class AppVersionItem {

    /**
     * The app version id.
     */
    private String appVersionId;

    /**
     * The platform.
     */
    private String platform;

    /**
     * The version value.
     */
    private String versionValue;

    /**
     * The whats new.
     */
    private String whatsNew;

    /**
     * The release date.
     */
    private String releaseDate;

    /**
     * The force update.
     */
    private String forceUpdate;

    /**
     * The extra1.
     */
    private String extra1;

    /**
     * Instantiates a new app version item.
     *
     * @param jsonObject the jsonObject
     */
    public AppVersionItem(JSONObject jsonObject) {
        // All fields are read inside one try, in this order. The first missing key throws and
        // leaves every later field null, while fields already set keep their values. The object is
        // still created, so callers may get a partly filled item.
        try {
            // getString turns non-string values into text, so a numeric id of 12 is stored as
            // "12". A JSON null becomes the text "null", not a Java null.
            setAppVersionId(jsonObject.getString("app_version_id"));
            setPlatform(jsonObject.getString("platform"));
            setVersionValue(jsonObject.getString("version_value"));
            setWhatsNew(jsonObject.getString("whats_new"));
            setReleaseDate(jsonObject.getString("release_date"));
            // Kept as text, so a JSON boolean true arrives as "true". Callers compare strings
            // rather than reading a boolean.
            setForceUpdate(jsonObject.getString("force_update"));
            setExtra1(jsonObject.getString("extra_1"));
        } catch (Exception e) {
            // The exception is swallowed and only the input is logged. A null jsonObject also
            // lands here and logs as "null".
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    /**
     * Gets the app version id.
     *
     * @return the appVersionId
     */
    public String getAppVersionId() {
        return appVersionId;
    }

    /**
     * Gets the extra1.
     *
     * @return the extra1
     */
    public String getExtra1() {
        return extra1;
    }

    /**
     * Gets the force update.
     *
     * @return the forceUpdate
     */
    public String getForceUpdate() {
        return forceUpdate;
    }

    /**
     * Gets the platform.
     *
     * @return the platform
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * Gets the release date.
     *
     * @return the releaseDate
     */
    public String getReleaseDate() {
        return releaseDate;
    }

    /**
     * Gets the version value.
     *
     * @return the versionValue
     */
    public String getVersionValue() {
        return versionValue;
    }

    /**
     * Gets the whats new.
     *
     * @return the whatsNew
     */
    public String getWhatsNew() {
        return whatsNew;
    }

    /**
     * Sets the app version id.
     *
     * @param appVersionId
     *            the appVersionId to set
     */
    public void setAppVersionId(String appVersionId) {
        this.appVersionId = appVersionId;
    }

    /**
     * Sets the extra1.
     *
     * @param extra1
     *            the extra1 to set
     */
    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    /**
     * Sets the force update.
     *
     * @param forceUpdate
     *            the forceUpdate to set
     */
    public void setForceUpdate(String forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /**
     * Sets the platform.
     *
     * @param platform
     *            the platform to set
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Sets the release date.
     *
     * @param releaseDate
     *            the releaseDate to set
     */
    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    /**
     * Sets the version value.
     *
     * @param versionValue
     *            the versionValue to set
     */
    public void setVersionValue(String versionValue) {
        this.versionValue = versionValue;
    }

    /**
     * Sets the whats new.
     *
     * @param whatsNew
     *            the whatsNew to set
     */
    public void setWhatsNew(String whatsNew) {
        this.whatsNew = whatsNew;
    }
}
