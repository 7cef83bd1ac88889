/*
 * Stand-in for the host platform's payment states.
 */
package kd.ebg.aqap.common.model;

public enum PaymentState {
    SUCCESS, FAIL, PROCESSING
}
