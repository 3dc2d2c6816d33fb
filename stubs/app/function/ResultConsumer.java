// Stand-in for a library consumer type that app/compat/TaskRunnable case 9 feeds one value.
package app.function;

public interface ResultConsumer {
    void accept(Object value);
}
