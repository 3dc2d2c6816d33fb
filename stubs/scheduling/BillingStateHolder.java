// Stand-in for a Play Billing listener type that the merged switches only null-check (getClass()).
package scheduling;

public interface BillingStateHolder {
}
