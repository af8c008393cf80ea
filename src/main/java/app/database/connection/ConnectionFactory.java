package app.database.connection;

import androidx.room.BaseRoomConnectionManager;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function0;

/**
 * Opens a connection by name; kind 0 makes it read-only, any other kind returns it unchanged.
 */
public final class ConnectionFactory implements Function0 {

    public final int kind;

    public final BaseRoomConnectionManager.DriverWrapper wrapper;

    public final String name;

    public ConnectionFactory(BaseRoomConnectionManager.DriverWrapper driverWrapper, String str, int i) {
        this.kind = i;
        this.wrapper = driverWrapper;
        this.name = str;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Read-only connection
                SQLiteConnection connection = this.wrapper.a(this.name);
                // SQLite then rejects every write on this connection, so it must never be handed
                // to a writer.
                SQLite.execSQL(connection, "PRAGMA query_only = 1");
                return connection;
            default:
                return this.wrapper.a(this.name);
        }
    }
}
