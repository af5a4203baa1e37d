/*
 * Declares an empty public class with no fields or methods.
 */
package ca.ixvanor.tpp22;

public class DataBindingTriggerClass {
}
