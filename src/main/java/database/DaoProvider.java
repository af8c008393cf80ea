/*
 * Supplies a DAO on demand: each call to invoke builds a new DAO over the shared database, with
 * the DAO type chosen by the kind code fixed at construction.
 */
package database;

import kotlin.jvm.functions.Function0;

import vn.ixlavel.myassistant.data.local.AppDatabase_Impl;
import vn.ixlavel.myassistant.data.local.dao.AddressDao_Impl;
import vn.ixlavel.myassistant.data.local.dao.ScanMetadataDao_Impl;
import vn.ixlavel.myassistant.data.local.dao.SongDao_Impl;

public final class DaoProvider implements Function0 {
    public final AppDatabase_Impl database;
    /**
     * Selects the DAO type: 0 gives songs, 1 gives scan metadata, and any other value, such as 2
     * or -1, gives addresses.
     */
    public final int kind;

    public DaoProvider(AppDatabase_Impl appDatabase_Impl, int kind) {
        this.kind = kind;
        this.database = appDatabase_Impl;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Nothing is cached, so two calls return two distinct DAO objects over the same database.
        switch (this.kind) {
            case 0:
                return new SongDao_Impl(this.database);
            case 1:
                return new ScanMetadataDao_Impl(this.database);
            default:
                return new AddressDao_Impl(this.database);
        }
    }
}
