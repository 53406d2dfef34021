/*
 * Defines three fixed UI modes. Each pairs a title resource and a description resource with the
 * string value that is stored, and fromValue maps a stored string back to its mode. Because the
 * constructor is private, the three constants are the only instances and can be compared by
 * reference.
 */
package ru.drarano.drcu.d0.webui;

import ru.drarano.drcu.R;

public class WorkMode {

    public static final WorkMode AUTO = new WorkMode(R.string.ui_verion_auto, R.string.ui_version_auto_desc, "mode_auto");
    public static final WorkMode EMBEDDED = new WorkMode(R.string.ui_version_embedded, R.string.ui_version_embedded_desc, "mode_embedded");
    public static final WorkMode EXTERNAL = new WorkMode(R.string.ui_version_external, R.string.ui_version_external_desc, "mode_external");

    private final int titleRes;
    private final int descriptionRes;
    private final String value;

    private WorkMode(int titleRes, int descriptionRes, String value) {
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.value = value;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    public String getValue() {
        return value;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Any other string, including null, yields AUTO.
     */
    public static WorkMode fromValue(String value) {
        if ("mode_embedded".equals(value)) {
            return EMBEDDED;
        } else if ("mode_external".equals(value)) {
            return EXTERNAL;
        } else {
            return AUTO;
        }
    }
}
