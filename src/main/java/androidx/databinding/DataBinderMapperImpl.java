/*
 * Puts the app package's mapper inside a merged mapper, so binding lookups made through
 * DataBindingUtil reach it.
 */
package androidx.databinding;

/**
 * The app-level mapper that DataBindingUtil loads by this exact name; the data-binding compiler
 * normally generates it. It hands lookups to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new ca.ixvanor.tpp22.DataBinderMapperImpl());
  }
}
