package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in of the host platform's field metadata: its display name.
 */
public class DynamicProperty {
    private final LocaleString displayName;

    public DynamicProperty(LocaleString displayName) {
        this.displayName = displayName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
