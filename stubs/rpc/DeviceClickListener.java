// Stand-in for a gRPC key type that app/billing/DispatchRunnable only names (SchemaUtil.KEY).
package rpc;

public interface DeviceClickListener {
}
