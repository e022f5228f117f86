/*
 * Defines the sku_value table schema as a singleton helper and reads single columns of a row by
 * id. Each row links to a sku_attribute_id and holds name and color_code text. The remaining
 * columns follow the shared sync, timestamp, user and remove layout.
 */
package ir.zallemex.supermarket.product.product.attributes;

import java.util.List;

import tools.DB.ColumnDef;
import tools.DB.DbTableHelper;

public final class SkuValueTable extends DbTableHelper {
    public static final SkuValueTable INSTANCE = new SkuValueTable();

    private SkuValueTable() {
    }

    public final List<ColumnDef> columns() {
        return java.util.Arrays.asList(
                new ColumnDef(getIdColumn(), getPrimaryKeyType()),
                new ColumnDef("sku_value_id", getIntegerType()),
                new ColumnDef("sku_attribute_id", getIntegerType()),
                new ColumnDef("name", getTextType()),
                new ColumnDef("color_code", getTextType()),
                new ColumnDef(getSendToServerColumn(), getIntegerDefaultZeroType()),
                new ColumnDef(getUpdateTimeColumn(), getTextType()),
                new ColumnDef(getInsertTimeColumn(), getTextType()),
                new ColumnDef(getUpdateByUserColumn(), getTextType()),
                new ColumnDef(getInsertByUserColumn(), getTextType()),
                new ColumnDef(getRemoveColumn(), getIntegerDefaultZeroType())
        );
    }

    /**
     * Returns color_code as stored text; no format is checked here.
     */
    public static String colorCodeById(long id) {
        return INSTANCE.readString("sku_value", "color_code", id);
    }

    public static String nameById(long id) {
        return INSTANCE.readString("sku_value", "name", id);
    }

    /**
     * Gives the same result as nameById and getValueName; all three read the name column of the
     * sku_value row.
     */
    public static String getSkuValueName(long id) {
        return nameById(id);
    }

    public static String getValueName(long id) {
        return nameById(id);
    }
}
