// Stand-in for an obfuscated lifecycle-internal helper that AppHelper's ViewModelProvider.Factory calls:
// it creates a ViewModel through its no-argument constructor.
package V;

public final class ModelCreator {
    private ModelCreator() {}

    public static Object createModel(Class<?> modelClass) {
        try {
            java.lang.reflect.Constructor<?> c = modelClass.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
    }
}
