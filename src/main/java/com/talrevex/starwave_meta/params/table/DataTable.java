package com.talrevex.starwave_meta.params.table;

/**
 * Tables of the owl2 data API (/owl2-api/api/data/{tableId}/...), one class per table.
 */
public final class DataTable {

    public static final class 個股營收資訊_飆股基因 {
        public static final String tableName = "個股營收資訊_飆股基因";
    }

    public static final class 個股季財報資訊 {
        public static final String tableName = "個股季財報資訊";
    }

    public static final class 個股股利資訊 {
        public static final String tableName = "個股股利資訊";
    }
}
