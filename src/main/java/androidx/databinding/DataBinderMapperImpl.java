package androidx.databinding;

/**
 * The mapper that DataBindingUtil loads by this name: it merges the app's layouts with those of
 * the libraries it depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.welremex.tessa.demo.DataBinderMapperImpl());
  }
}
