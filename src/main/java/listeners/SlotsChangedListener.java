package listeners;

public interface SlotsChangedListener {
}
