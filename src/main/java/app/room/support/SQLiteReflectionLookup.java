/*
 * Set of lazily evaluated values, one chosen by kind each time invoke runs. Kinds 1 and 2 look up
 * hidden framework SQLite methods through reflection and return null instead of throwing when the
 * lookup fails. Kind 1 yields SQLiteDatabase.getThreadSession, made accessible. Kind 2 yields
 * beginTransaction on the return type of the Method read from FrameworkSQLiteDatabase.d. The other
 * kinds return TRUE or Unit, create an update gateway or payment manager, or log a message and
 * return Unit.
 */
package app.room.support;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

import java.lang.reflect.Method;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import vn.ixlavel.myassistant.AppUpdateManager;
import vn.ixlavel.myassistant.Logger;
import vn.ixlavel.myassistant.MainActivity;
import vn.ixlavel.myassistant.SettingsActivity;
import vn.ixlavel.myassistant.payment.PayOSPaymentManager;
import vn.ixlavel.myassistant.update.StandaloneApkUpdateGateway;

public final class SQLiteReflectionLookup implements Function0 {

    public final int kind;

    public SQLiteReflectionLookup(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        Method method;
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                return Boolean.TRUE;
            case 1:
                String[] strArr = FrameworkSQLiteDatabase.b;
                // Hidden SQLiteDatabase.getThreadSession(), looked up reflectively
                try {
                    method = SQLiteDatabase.class.getDeclaredMethod("getThreadSession");
                    method.setAccessible(true);
                } catch (Throwable unused) {
                    method = null;
                }
                return method;
            case 2:
                // beginTransaction on the session class returned by getThreadSession()
                try {
                    // If this Method is null, or any step below throws, the result is null.
                    Method method2 = (Method) ((Lazy) FrameworkSQLiteDatabase.d).getValue();
                    if (method2 != null) {
                        Class<?> returnType = method2.getReturnType();
                        Method method3 = null;
                        if (returnType != null) {
                            // The parameter list (int, SQLiteTransactionListener, int,
                            // CancellationSignal) must match exactly; getDeclaredMethod finds only
                            // methods declared on that class itself, not inherited ones.
                            method3 = returnType.getDeclaredMethod("beginTransaction", new Class[]{Integer.TYPE, SQLiteTransactionListener.class, Integer.TYPE, CancellationSignal.class});
                        }
                        return method3;
                    }
                    return null;
                } catch (Throwable unused2) {
                    return null;
                }
            case 3:
                return unit;
            case 4:
                AppUpdateManager appUpdateManager = AppUpdateManager.INSTANCE;
                // Each invoke creates a new instance.
                return new StandaloneApkUpdateGateway();
            case 5:
                Log.d("FirebaseAuthSession", "Silent Firebase Auth sync OK");
                return unit;
            case 6:
                int i = MainActivity.CATEGORY_LABEL_COLOR;
                Logger.e("MainActivity", "Purchase flow opened");
                return unit;
            case 7:
                return new PayOSPaymentManager();
            default:
                int i2 = SettingsActivity.DURATION_OPTIONS;
                return unit;
        }
    }
}
