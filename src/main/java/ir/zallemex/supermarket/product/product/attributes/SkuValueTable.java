package ir.zallemex.supermarket.product.product.attributes;

import java.util.List;

import kotlin.collections.s_2;

import tools.DB.ColumnDef;
import tools.DB.DbTableHelper;

/**
 * Single shared instance. The private constructor stops any other instance from being created.
 */
public final class SkuValueTable extends DbTableHelper {
    public static final SkuValueTable INSTANCE = new SkuValueTable();

    private SkuValueTable() {
    }

    /**
     * The four sku and name columns are named here; the rest come from DbTableHelper getters.
     * Unlike CostGroupTable, this table has no info column.
     */
    public final List<ColumnDef> columns() {
        return s_2.l(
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
     * Both lookups read table "sku_value" by row id. The name is a literal in each method, so
     * renaming the table means changing both.
     */
    public final String colorCodeById(long id) {
        return readString("sku_value", "color_code", id);
    }

    public final String nameById(long id) {
        return readString("sku_value", "name", id);
    }
}
