/*
 * Acts as one Firebase ComponentFactory whose creation call is chosen by an int kind. Kind 0 hands
 * both Qualified keys and the container to the App Check Play Integrity registrar. Any other value
 * hands the same three arguments to the Functions registrar.
 */
package components;

import com.google.firebase.appcheck.playintegrity.FirebaseAppCheckPlayIntegrityRegistrar;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.Qualified;
import com.google.firebase.functions.FunctionsRegistrar;

public final class ComponentFactoryAdapter implements ComponentFactory {
    /**
     * Fixed at construction, and only 0 is singled out, so 1, 7 or -3 all take the Functions path.
     */
    public final int kind;
    public final Qualified firstQualified;
    public final Qualified secondQualified;

    public ComponentFactoryAdapter(Qualified firstQualified, Qualified secondQualified, int kind) {
        this.kind = kind;
        this.firstQualified = firstQualified;
        this.secondQualified = secondQualified;
    }

    @Override
    public final Object d(ComponentContainer container) {
        switch (this.kind) {
            case 0:
                return FirebaseAppCheckPlayIntegrityRegistrar.a(this.firstQualified, this.secondQualified, container);
            default:
                return FunctionsRegistrar.a(this.firstQualified, this.secondQualified, container);
        }
    }
}
