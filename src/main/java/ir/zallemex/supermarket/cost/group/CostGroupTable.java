/*
 * Describes the cost_group table schema as a singleton helper and reads a group's name by id.
 * columns() lists an id primary key, the cost_group_id and name columns, the info column, then the
 * sync, timestamp, user and remove columns shared through DbTableHelper. The two integer flag
 * columns default to zero.
 */
package ir.zallemex.supermarket.cost.group;

import java.util.List;

import tools.DB.ColumnDef;
import tools.DB.DbTableHelper;

public final class CostGroupTable extends DbTableHelper {
    public static final CostGroupTable INSTANCE = new CostGroupTable();

    /** The column where the group's extra text (info) is kept. */
    public static final String nameColumn = "info";

    private CostGroupTable() {
    }

    public final List<ColumnDef> columns() {
        return java.util.Arrays.asList(
                new ColumnDef(getIdColumn(), getPrimaryKeyType()),
                new ColumnDef("cost_group_id", getIntegerType()),
                new ColumnDef("name", getTextType()),
                new ColumnDef(getInfoColumn(), getTextType()),
                new ColumnDef(getSendToServerColumn(), getIntegerDefaultZeroType()),
                new ColumnDef(getUpdateTimeColumn(), getTextType()),
                new ColumnDef(getInsertTimeColumn(), getTextType()),
                new ColumnDef(getUpdateByUserColumn(), getTextType()),
                new ColumnDef(getInsertByUserColumn(), getTextType()),
                new ColumnDef(getRemoveColumn(), getIntegerDefaultZeroType())
        );
    }

    /**
     * Looks up the name column of the cost_group row with this id through the shared INSTANCE.
     */
    public static String nameById(long id) {
        return INSTANCE.readString("cost_group", "name", id);
    }
}
