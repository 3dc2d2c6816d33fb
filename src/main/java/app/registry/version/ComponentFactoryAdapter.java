/*
 * Wraps a named Firebase component factory whose create call chooses by type. Type 0 passes name,
 * payload as a Component and the container to ComponentMonitor.a; any other value passes them to
 * LibraryVersionComponent.a with payload as a VersionExtractor.
 */
package app.registry.version;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.tracing.ComponentMonitor;

public final class ComponentFactoryAdapter implements ComponentFactory {
    public final int type;
    public final String name;
    /**
     * Must be of the class its type expects, or the cast in create throws ClassCastException.
     */
    public final Object payload;

    public ComponentFactoryAdapter(String str, int i, Object obj) {
        this.type = i;
        this.name = str;
        this.payload = obj;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        switch (this.type) {
            case 0:
                return ComponentMonitor.a(this.name, (Component) this.payload, componentContainer);
            default:
                return LibraryVersionComponent.a(this.name, (LibraryVersionComponent.VersionExtractor) this.payload, componentContainer);
        }
    }
}
