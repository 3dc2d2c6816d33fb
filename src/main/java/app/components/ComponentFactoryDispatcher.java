/*
 * Acts as a single Firebase ComponentFactory whose create call forwards the container to one of
 * eight static registrar factory methods, chosen by the type given at construction, and returns
 * that method's result. Types 0 to 6 map to transport, four executor, installations and messaging
 * factories; any other value falls back to DefaultUserAgentPublisher.
 */
package app.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.messaging.FirebaseMessagingRegistrar;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;

public final class ComponentFactoryDispatcher implements ComponentFactory {
    /**
     * Fixed mapping to a factory; renumbering a case changes which component every existing
     * registration creates.
     */
    public final int type;

    public ComponentFactoryDispatcher(int i2) {
        this.type = i2;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        switch (this.type) {
            case 0:
                return TransportRegistrar.a(componentContainer);
            case 1:
                return ExecutorsRegistrar.g(componentContainer);
            case 2:
                return ExecutorsRegistrar.e(componentContainer);
            case 3:
                return ExecutorsRegistrar.a(componentContainer);
            case 4:
                return ExecutorsRegistrar.d(componentContainer);
            case 5:
                return FirebaseInstallationsRegistrar.a(componentContainer);
            case 6:
                return FirebaseMessagingRegistrar.a(componentContainer);
            // Catches 7 and every unexpected value, so a wrong type yields a user agent publisher
            // rather than an error.
            default:
                return DefaultUserAgentPublisher.a(componentContainer);
        }
    }
}
