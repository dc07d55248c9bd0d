package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.ComboItem;

/**
 * Reads entity metadata.
 */
public final class MetaDataUtil {
    private MetaDataUtil() {
    }

    /** The entity's operations as combo items: value = operation key, caption = operation name. */
    public static List<ComboItem> getOpreateComboItemList(String entity) {
        List<ComboItem> items = new ArrayList<>();
        // The items come in the order the operation-name map iterates. Each key becomes an item's
        // value and each name its caption.
        EntityMetadataCache.getDataEntityType(entity).getOperationNames()
                .forEach((key, name) -> items.add(new ComboItem(new LocaleString(name), key)));
        return items;
    }
}
