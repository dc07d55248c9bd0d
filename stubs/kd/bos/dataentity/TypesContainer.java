package kd.bos.dataentity;

/**
 * Stand-in of the host platform's type registry: loads a class by name, or throws when it can't.
 */
public final class TypesContainer {
    private TypesContainer() {
    }

    public static Class<?> getOrRegister(String typeName) {
        try {
            return Class.forName(typeName);
        } catch (ClassNotFoundException | RuntimeException | LinkageError e) {
            throw new IllegalStateException("type " + typeName + " can't be loaded: " + e, e);
        }
    }
}
