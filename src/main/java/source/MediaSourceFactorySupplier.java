/*
 * Defers a call to DefaultMediaSourceFactory.e with a stored class and DefaultDataSource.Factory
 * until get is invoked. Each get makes a fresh call instead of caching an earlier result.
 */
package source;

import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.google.common.base.Supplier;

public final class MediaSourceFactorySupplier implements Supplier {
    public final int kind;
    public final Class sourceClass;
    public final DefaultDataSource.Factory dataSourceFactory;

    public MediaSourceFactorySupplier(Class sourceClass, DefaultDataSource.Factory dataSourceFactory, int kind) {
        this.kind = kind;
        this.sourceClass = sourceClass;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public final Object get() {
        // Cases 0, 1 and the default make the identical call with identical arguments, so the kind
        // value does not change what get returns.
        switch (this.kind) {
            case 0:
                return DefaultMediaSourceFactory.e(this.sourceClass, dataSourceFactory);
            case 1:
                return DefaultMediaSourceFactory.e(this.sourceClass, dataSourceFactory);
            default:
                return DefaultMediaSourceFactory.e(this.sourceClass, dataSourceFactory);
        }
    }
}
