// Stand-in for a renamed library entry type that app.billing.AlertDialogBuilder only stores (kind 1).
package logging;

public interface Entry {
}
