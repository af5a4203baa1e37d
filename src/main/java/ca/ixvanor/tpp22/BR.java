/*
 * Integer ids for bindable properties, which DataBinderMapperImpl maps back to names.
 */
package ca.ixvanor.tpp22;

public class BR {
  public static final int _all = 0;

  public static final int liveQueryData = 1;

  public static final int viewModel = 2;
}
