// Stand-in for the host report platform: the mode a bill opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
